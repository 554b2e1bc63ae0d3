/*
 * Maps each preservation state to a two-letter code and a readable description.
 */
package se.draletro.assembly64.model.preserve;

import java.util.Arrays;

public enum PreservationStatus {
    ACTIVE("AC", "Being processed"),
    PRESERVED("PR", "Preserved"),
    PENDING("PE", "Waiting"),
    REJECTED("RJ", "Rejected"),
    NONSCENE("NS", "Non scene");


    private String status;
    private String description;

    PreservationStatus(String status, String description) {
        this.status = status;
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Finds the constant by its code, not its name or description: fromString("PE") returns
     * PENDING, while an unknown code or null matches nothing and throws NoSuchElementException.
     */
    public static PreservationStatus fromString(String status) {
        return Arrays.stream(PreservationStatus.values()).filter(item -> item.getStatus().equals(status)).findFirst().get();
    }

    /**
     * Prints the description, so PENDING shows as "Waiting"; use name() or getStatus() when the
     * identifier is needed.
     */
    @Override
    public String toString() {
        return this.description.toString();
    }
}
