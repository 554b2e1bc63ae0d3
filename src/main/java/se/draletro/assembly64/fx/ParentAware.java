/*
 * Contract for components that are handed a JavaFX Parent node.
 */
package se.draletro.assembly64.fx;

import javafx.scene.Parent;

public interface ParentAware {
	void setParent(Parent parent);
}
