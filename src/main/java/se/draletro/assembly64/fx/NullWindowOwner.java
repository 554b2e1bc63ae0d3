/*
 * Bare Window subclass; each of() call returns a new instance, used as dialog owner.
 */
package se.draletro.assembly64.fx;

import javafx.stage.Window;

public class NullWindowOwner extends Window {

    private NullWindowOwner() {
    }

    public static NullWindowOwner of() {
        return new NullWindowOwner();
    }
}
