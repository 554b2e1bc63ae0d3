/*
 * A single-method callback that receives a BaseGuiController subtype instance.
 */
package se.draletro.assembly64.fx;

import se.draletro.assembly64.model.BaseGuiController;

@FunctionalInterface
public interface GenericControllerResponseCallback<T extends BaseGuiController> {

	void execute(T type);

}
