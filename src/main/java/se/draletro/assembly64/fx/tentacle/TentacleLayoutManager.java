/*
 * Holds a single registry of tabs and routes every layout switch to the matching tab's
 * TentacleBase.activateLayout, turning an inject prefix and its params into an inject context on
 * the way. It records the active tab and remembers the last prefix-based switch to the "main" tab,
 * so activateLayoutAndResolveLatMainState can replay it. It is registered with MessagingService
 * when it is built and runs "refresh_content_view" messages as reflective calls on the controllers
 * of the active layout.
 */
package se.draletro.assembly64.fx.tentacle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.model.LayoutInjectContextBuilder;
import se.draletro.assembly64.model.TentacleInjectContext;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.util.ExecutorUtil;

public class TentacleLayoutManager {

	private static Logger LOGGER = LoggerFactory.getLogger(TentacleLayoutManager.class);

	/**
	 * Instance of layout manager
	 */
	private static TentacleLayoutManager tentacleLayoutManager = new TentacleLayoutManager();

	/**
	 * List of tabs registered. Map from tabId to tuple<Name,Tabref>
	 */
	private Map<String, Pair<String, TentacleBase>> tabs;

	/**
	 * Current active tabId
	 */
	private String activeTabId;

	/**
	 * The last switch to the "main" tab made through the prefix form, replayed by
	 * activateLayoutAndResolveLatMainState.
	 */
	private String lastTabId;
	private String lastLayoutId;
	private String lastInjectNamePrefix;
	private Object[] lastParams;

	public static TentacleLayoutManager getInstance() {
		return tentacleLayoutManager;
	}

	private TentacleLayoutManager() {
		MessagingService.getInstance().register(this);
		tabs = new HashMap<>();
	}

	public void registerTab(String tabId, String name, TentacleBase tab) {
		tabs.put(tabId, Pair.of(name, tab));
	}

	/**
	 * Set activeLayout inside parent tab
	 *
	 * @param tabId
	 * @param layoutId
	 */
	public void activateLayout(String tabId, String layoutId) {
		activateLayout(tabId, layoutId, null, new ArrayList<>());
		// The delegated call already sets the same tab id, so this assignment repeats it.
		activeTabId = tabId;
	}

	/**
	 * Set activeLayout inside parent tab
	 *
	 * @param tabId
	 * @param layoutId
	 */
	public void activateLayout(String tabId, String layoutId, Runnable postHook) {
		activateLayout(tabId, layoutId, postHook, new ArrayList<>());

	}

	public String getActiveTabId() {
		return activeTabId;
	}

	public TentacleBase getActiveTab() {
		if (activeTabId != null && tabs.containsKey(activeTabId)) {
			return tabs.get(activeTabId).getRight();
		}
		return null;

	}

	public void reloadCurrentTab() {
		// Needs an active tab; getActiveTab returns null otherwise. Every registered controller of
		// the current layout is kept, so none is reset, injected or initialised, but all are
		// activated and resized again.
		TentacleBase activeTab = getActiveTab();
		String activeLayoutId = activeTab.getActiveLayoutId();
		String[] controllerIdsForLayout = activeTab.getControllerIdsForLayout(activeLayoutId);

		List<TentacleInjectContext> injectContexts = LayoutInjectContextBuilder.newBuilder().keepStateForComponents(controllerIdsForLayout).build();

		TentacleLayoutManager.getInstance().activateLayout(activeTabId, activeLayoutId, injectContexts);
	}

	@Message(type = "refresh_content_view")
	public void ___consumeContentRefresh(String method) {

		// Runs later on the JavaFX thread and calls the public no-argument method named by the
		// message on each controller of the active layout, through
		// ExecutorUtil.executeSuperSilently.
		Platform.runLater(() -> {
			TentacleBase activeTab = getActiveTab();
			activeTab.getControllersForActiveLayout().stream().forEach(item -> {
				ExecutorUtil.executeSuperSilently(()->item.getClass().getMethod(method).invoke(item));
			});
		});

	}

	public boolean hasLastStateRegistered() {
		return (lastTabId != null && lastLayoutId != null);
	}

	public void activateLayoutAndResolveLatMainState(String tabId, String layoutId, String injectNamePrefix, Object... params) {
		// Once a main-tab switch has been recorded, the arguments given here are ignored and the
		// recorded switch is replayed, which records it again.
		if (lastTabId != null && lastLayoutId != null) {
			activateLayout(lastTabId, lastLayoutId, lastInjectNamePrefix, lastParams);
		} else {
			activateLayout(tabId, layoutId, injectNamePrefix, params);
		}
	}

	public void activateLayout(String tabId, String layoutId, String injectNamePrefix, Object... params) {
		activateLayout(tabId, layoutId, null, injectNamePrefix, params);
	}

	public void activateLayout(String tabId, String layoutId, TentacleInjectContext injectContext) {

		List<TentacleInjectContext> tmp = new ArrayList<>();
		tmp.add(injectContext);
		activateLayout(tabId, layoutId, null, tmp);
	}

	/**
	 * @param tabId
	 * @param layoutId
	 * @param injectContexts
	 */
	public void activateLayout(String tabId, String layoutId, List<TentacleInjectContext> injectContexts) {
		activateLayout(tabId, layoutId, null, injectContexts);
	}

	/**
	 * @param tabId
	 * @param layoutId
	 * @param injectContexts
	 */
	public void activateLayout(String tabId, String layoutId, Runnable postHook, List<TentacleInjectContext> injectContexts) {
		// The active tab changes at once, while the tab's own layout switch runs later on the
		// JavaFX thread. An unknown tab id makes tabs.get return null.
		activeTabId = tabId;
		LOGGER.info("Transition to {} {}", tabId, layoutId);
		tabs.get(tabId).getRight().activateLayout(layoutId, injectContexts, postHook);
	}

	/**
	 * @param tabId
	 * @param layoutId
	 * @param injectNamePrefix
	 * @param params
	 */
	public void activateLayout(String tabId, String layoutId, Runnable postHook, String injectNamePrefix, Object... params) {
		// postHook is passed to the tab together with the queued switch.
		if (tabId.equalsIgnoreCase("main")) {
			// Recorded only for the tab id "main", in any case. The params array is kept by
			// reference.
			lastTabId = tabId;
			lastLayoutId = layoutId;
			lastInjectNamePrefix = injectNamePrefix;
			lastParams = params;
		}
		activateLayout(tabId, layoutId, postHook, LayoutInjectContextBuilder.newBuilder().addInject(injectNamePrefix, params).build());
	}
	
	public TentacleBase getTabByName(String tabName) {
		// Returns the first tab whose display name matches; get throws when no tab has that name.
		return tabs.values().stream().filter(item -> item.getLeft().equals(tabName)).findFirst().get().getRight();
	}

	public TentacleBase getTabById(String id) {
		// An unknown id makes tabs.get return null.
		return tabs.get(id).getRight();
	}

}
