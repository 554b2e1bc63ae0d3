/*
 * An immutable id and path pair for one drive partition.
 */
package se.draletro.assembly64.model.u64;

public record U64Partition(String id, String path) {
}
