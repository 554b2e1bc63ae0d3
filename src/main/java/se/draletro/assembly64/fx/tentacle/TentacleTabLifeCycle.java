/*
 * Declares three callbacks for a tab: going inactive, being activated and being resized.
 */
package se.draletro.assembly64.fx.tentacle;

public interface TentacleTabLifeCycle {
	public void inactive();
	public void activate();
	public void resize();
	
}
