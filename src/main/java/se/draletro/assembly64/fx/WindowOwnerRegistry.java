/*
 * Holds one static owner window; getOwner never returns null and substitutes a shared
 * NullWindowOwner instance until an owner is set or after resetOwner.
 */
package se.draletro.assembly64.fx;

import javafx.stage.Window;

public class WindowOwnerRegistry {

    private static Window owner;

    private static Window nullWindowOwner = NullWindowOwner.of();

    public static Window getOwner() {
        if (owner == null) {
            return nullWindowOwner;
        }
        return owner;
    }

    public static Window setOwner(Window owner) {
        WindowOwnerRegistry.owner = owner;
        // Returns the same window it was given.
        return owner;
    }

    public static void resetOwner() {
        setOwner(null);
    }
}
