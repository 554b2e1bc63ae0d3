package se.draletro.assembly64.fx.tentacle;

/**
 * Implemented by the controllers listed in a layout. Each call receives the active layout id,
 * which all tabs share.
 */
public interface TentacleComponentLifeCycle {
	/**
	 * 	Life cycle method - called on consuming controller when its layout gets active
	 *
	 * @param layoutId
	 */
	void activate(String layoutId);

	/**
	 *
	 * Life cycle method - called on consuming controller when its layout gets inactive
	 *
	 * 	For instance it could be an implementation for stopping playing music when tab gets inactive
	 *
	 * @param layoutId
	 */
	void inactive(String layoutId);

	/**
	 * Life cycle method - called on consuming controller when its layout is resized
	 *
	 * @param layoutId
	 */
	void resize(String layoutId);
}
