/*
 * Immutable record pairing a preset's type and description with its entries.
 */
package se.draletro.assembly64.model;

import java.util.List;

public record Preset(String type, String description, List<PresetEntry> values) {
}
