/*
 * Empty interface that declares no members, so it acts only as a common marker type.
 */
package se.draletro.assembly64.model;

public interface MetaDataFields {
}
