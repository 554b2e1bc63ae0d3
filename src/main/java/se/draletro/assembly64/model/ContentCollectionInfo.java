/*
 * Read-only contract for a collection's summary data, with its kind given as a
 * ContentCollectionEnum value.
 */
package se.draletro.assembly64.model;

public interface ContentCollectionInfo {
    String getName();
    Long getId();
    Long getChecksum();
    Boolean getPublicList();
    Boolean getMine();
    String getOwnerAlias();
    Integer getFollowers();
    ContentCollectionEnum getCollectionType();
}
