/*
 * Pairs a tab id with a layout id as a navigation target. A null layout id marks a context that
 * asks for no action.
 */
package se.draletro.assembly64.fx.tentacle;

public class TentacleNavigationContext {
	private String tabId;
	private String layoutId;

	public TentacleNavigationContext(String tabId, String layoutId) {
		this.tabId = tabId;
		this.layoutId = layoutId;
	}

	public static TentacleNavigationContext navigationContext(String tabId, String layoutId) {
		return new TentacleNavigationContext(tabId, layoutId);
	}
	
	/**
	 * Leaves the layout id null, so isNoAction returns true for this context.
	 */
	public static TentacleNavigationContext navigationContextNoAction(String tabId) {
		return new TentacleNavigationContext(tabId, null);
	}
	
	public boolean isNoAction() {
		return getLayoutId() == null;
	}

	public String getLayoutId() {
		return layoutId;
	}

	public String getTabId() {
		return tabId;
	}
}
