package se.draletro.assembly64.model;

/**
 * This enum represents a part of view that are used internally in the system for
 * various flows.
 */
public enum PartOfView {
    /**
     * Used as identifiers only. The enum carries no data of its own.
     */
    LATEST_RELEASES,
    AQL_SEARCH
}
