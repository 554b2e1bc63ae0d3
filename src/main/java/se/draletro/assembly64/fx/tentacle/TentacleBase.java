/*
 * Keeps the named layouts of one tab and switches between them, each layout being a pane supplier
 * paired with a supplier of the objects that belong to it. activateLayout is the core path: on the
 * JavaFX thread it resolves the layout id, works out which controllers keep their state, resets
 * the rest through a public ___reset method, injects parameters through matching ___set methods,
 * swaps the pane into tabPane, calls ___init and then activate and resize. The active layout id,
 * the controller groups and the hardwired file viewer panes are static, so all tabs share them.
 * Layouts must be registered with registerLayout before they are activated.
 */
package se.draletro.assembly64.fx.tentacle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.fx.FileViewerController;
import se.draletro.assembly64.model.FileViewerStateInfo;
import se.draletro.assembly64.model.TentacleInjectContext;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.util.ExecutorUtil;

public abstract class TentacleBase implements TentacleTabLifeCycle {

	/**
	 * A layout id that starts with this tag has the tag replaced by the "panemode" value from
	 * GlobalRepoService, or by "two" when that value is null; for example "{{resolve}}Layout"
	 * becomes "twoLayout" when no pane mode is set.
	 */
	public static final String RESOLVE_TAG = "{{resolve}}";
	private static Logger LOGGER = LoggerFactory.getLogger(TentacleBase.class);

	/**
	 * Id of current active layout
	 */
	private static String activeLayoutId;
	/**
	 * Group id mapped to a flag and its controllers. When the flag is true, those controllers are
	 * added to the keep-state set in activateLayout and so are neither reset, injected nor
	 * initialised.
	 */
	private static Map<String, Pair<Boolean, List<Object>>> controllerGroupMap = new HashMap<>();

	/**
	 * When true, a layout whose resolved id starts with "two" or "three" gets the shared file
	 * viewer pane placed into it on activation.
	 */
	private static boolean hardwiredForRightPane;

	/**
	 * Shared file viewer panes and their controllers, set by registerHarwiredCompontents and moved
	 * into whichever two- or three-pane layout is activated.
	 */
	private static Parent fileView2Pane;
	private static Parent fileView3Pane;

	private static TentacleComponentLifeCycle pane2Controller;
	private static TentacleComponentLifeCycle pane3Controller;

	/**
	 * Pane where layouts are exciting
	 */
	protected Pane tabPane;

	/**
	 * Layout name mapped to a pane supplier and a controller supplier. Both suppliers are called
	 * again on each activation or lookup.
	 */
	private Map<String, Pair<Supplier<Pane>, Supplier<Object[]>>> layouts;
	/**
	 * Reference to current active layout pane
	 */
	private Pane activeLayout;

	/**
	 * Id to controller, used to turn the ids in inject contexts into controller objects and,
	 * through getIdForController, to map controllers back to ids.
	 */
	private Map<String, Object> controllerRegistry = new HashMap<>();

	public TentacleBase(Pane bp) {
		this.tabPane = bp;
		layouts = new HashMap<>();
	}

	public static void alterControllerGroupState(String groupId, Boolean disabled){
		// The group must already be registered through registerControllerGroup; otherwise get
		// returns null and getRight throws. The controller list is kept and only the flag is
		// replaced.
		controllerGroupMap.put(groupId, Pair.of(disabled, controllerGroupMap.get(groupId).getRight()));
	}
	public static boolean isControllersDisabledForGroup(String groupId){
		return controllerGroupMap.get(groupId).getLeft();
	}

	/**
	 * Calls the supplier and keeps only the TentacleComponentLifeCycle instances, so any other
	 * objects supplied with a layout are dropped from lifecycle handling.
	 */
	private static List<TentacleComponentLifeCycle> getControllers(Supplier<Object[]> objectsSupplier) {
		return Arrays.stream(objectsSupplier.get())
				.filter(item -> item instanceof TentacleComponentLifeCycle)
				.map(item -> (TentacleComponentLifeCycle) item)
				.collect(Collectors.toList());
	}

	private static String resolveNofViewsTag(String layoutId) {
		if (layoutId.startsWith(RESOLVE_TAG)) {
			String paneMode = (String) GlobalRepoService.getInstance().get("panemode");
			String resolvedPaneMode = paneMode == null ? StringUtils.replace(layoutId, RESOLVE_TAG, "two") : StringUtils.replace(layoutId, RESOLVE_TAG, paneMode);

			return resolvedPaneMode;
		}
		return layoutId;
	}

	public static void hardwireComponentInRightPane(boolean state) {
		hardwiredForRightPane = state;
	}

	/**
	 * Must be called before hardwiring takes effect; otherwise null panes and controllers are
	 * added to the layout in activateLayout.
	 */
	public static void registerHarwiredCompontents(Parent fileView2Pane, TentacleComponentLifeCycle pane2Controller,
	                                               Parent fileView3Pane, TentacleComponentLifeCycle pane3Controller) {
		TentacleBase.fileView2Pane = fileView2Pane;
		TentacleBase.fileView3Pane = fileView3Pane;
		TentacleBase.pane2Controller = pane2Controller;
		TentacleBase.pane3Controller = pane3Controller;
	}

	/**
	 * For "two" the two-pane viewer takes over the state of the three-pane viewer; any other value
	 * copies the other way. Any exception here, for example a ClassCastException when the
	 * controllers are not FileViewerController, is only logged at info level.
	 */
	public static void transferFileViewerIsActivated(String view) {
		try {
			if ("two".equals(view)) {
				FileViewerController ctrller2 = ((FileViewerController) pane2Controller);
				ctrller2.setInitialized(false);
				switchFileViews((FileViewerController) pane3Controller, ctrller2);
			} else {
				FileViewerController ctrller3 = ((FileViewerController) pane3Controller);
				ctrller3.setInitialized(false);
				switchFileViews((FileViewerController) pane2Controller, ctrller3);
			}
		} catch (Exception e) {
			LOGGER.info("Not in fileview");
		}
	}

	private static void switchFileViews(FileViewerController from, FileViewerController to) {
		// The source state is read on the calling thread before the target is rebuilt. The target
		// is then reset, marked uninitialised, given the file and content key, and run through
		// ___init and init, in that order.
		FileViewerStateInfo currentStateInfo = from.getCurrentStateInfo();
		ExecutorUtil.executeUnchecked(() -> {
			to.___reset();
			to.setInitialized(false);
			to.___setFileAndContentKey(currentStateInfo.getArtifactFile(), currentStateInfo.getContentKey());
			to.___init();
			to.init(currentStateInfo.getArtifactFile(), currentStateInfo.getPreserverMode());
		});
	}

	/**
	 * A null value or a lambda carries no usable parameter type, so both are accepted for any
	 * parameter. Otherwise the runtime class must be assignable to the parameter type; a boxed
	 * Integer does not match a primitive int parameter, because isAssignableFrom is false between
	 * them.
	 */
	private static boolean examine(Object callingObject, Class matchedAgainst) {
		// We have no way to determine the signature for nulls
		if (callingObject == null) {
			return true;
		}

		// We have no way to determine the signature of lambdas
		if (callingObject != null && callingObject.getClass().getName().contains("$$Lambda")) {
			return true;
		}

		// Can the object be assigned to the matchedAgainst object type?
		if (matchedAgainst.isAssignableFrom(callingObject.getClass())) {
			return true;
		}

		return false;
	}

	protected static Supplier<Object[]> toSupplier(Object... objects) {
		// The supplier returns the same varargs array on every call, so a layout's controller set
		// is fixed when this is called.
		return () -> objects;
	}

	public boolean isPartOfActiveLayout(Object controller) {
		// Compares by identity against the layout named by the static active layout id, which must
		// be registered in this tab; otherwise layouts.get returns null.
		return Arrays.stream(layouts.get(activeLayoutId).getRight().get()).filter(item -> item == controller).findFirst().isPresent();
	}

	/**
	 * Add group of controllers that will be involved in
	 * info exchange when active layout changes and
	 * global state for controllers within this group should
	 * not be changed.
	 *
	 * @param controllerIds (Id of controller in a group)
	 */
	protected void registerControllerGroup(String groupId, List<Object> controllerIds) {
		// Registering a group starts it with the flag false, so its controllers are reset normally
		// until alterControllerGroupState sets the flag true. Registering the same id again
		// replaces the group.
		controllerGroupMap.put(groupId, Pair.of(false, controllerIds));
	}

	/**
	 * Fetch controllers that has been registered
	 * as involved in a controller exchange
	 *
	 *
	 * @return List<Object> controller objects
	 */
	private List<Object> getControllersToKeepStateFor() {
		// Returns the union of the controllers of every group whose flag is true; duplicates
		// collapse later when they are added to a Set.
		return controllerGroupMap.values().stream().filter(item->item.getLeft()).flatMap(item->item.getRight().stream()).collect(Collectors.toList());
	}

	protected <T> T registerController(String id, T controller) {
		// A later registration under the same id replaces the earlier one. The controller is
		// returned so that the call can wrap its construction.
		controllerRegistry.put(id, controller);
		return controller;
	}

	public void registerLayout(String name, Supplier<Pane> layout, Supplier<Object[]> controllers) {
		layouts.put(name, Pair.of(layout, controllers));
	}

	public List<TentacleComponentLifeCycle> getControllersForActiveLayout() {
		return getControllers(getControllersForActiveLayout(activeLayoutId));
	}

	public boolean isPartOfActiveLayout(TentacleComponentLifeCycle controller) {
		return getControllersForActiveLayout().stream().filter(item -> item == controller).findFirst().isPresent();
	}

	public String getIdForController(Object controller) {
		// Identity lookup; returns "" for an unregistered controller. If one controller is
		// registered under two ids, the first one the HashMap yields wins.
		Optional<String> id =  controllerRegistry.entrySet().stream().filter(item -> item.getValue() == controller).map(item -> item.getKey()).findFirst();
		return id.isPresent() ? id.get() : "";

	}

	public String[] getControllerIdsForLayout(String id) {
		// Uses the given layout id, not the active one; an unknown id gives an empty array, and
		// controllers missing from the registry give "".
		Supplier<Object[]> controllersForActiveLayout = getControllersForActiveLayout(id);
		return getControllers(controllersForActiveLayout).stream().map(this::getIdForController).collect(Collectors.toList()).toArray(new String[] {});
	}

	public Supplier<Object[]> getControllersForActiveLayout(String layoutId) {
		if (layouts.containsKey(layoutId)) {
			return layouts.get(layoutId).getRight();
		}
		;
		// An unknown layout yields an empty supplier, so callers get no controllers instead of
		// null.
		return () -> new Object[] {};
	}

	public void activateLayout(String layoutId, List<TentacleInjectContext> injectContexts, Runnable postHook) {

		// The whole switch is queued on the JavaFX application thread, so this method returns
		// before the layout changes; postHook is the last step of the queued work.
		Platform.runLater(() -> {

			// If any context asks to keep state for all, reset, injection, ___init and activate
			// are all skipped; the pane swap and resize still happen.
			boolean keepStateForAll = injectContexts.stream().filter(item -> item.isKeepStateForAll()).findFirst().isPresent();
			// Static, so the layout id set here is seen by every tab.
			activeLayoutId = resolveNofViewsTag(layoutId);
			Set<Object> componentsToKeepStateForSet = new HashSet<>();

			// Only the first context that keeps the caller and the first that names components to
			// keep are used; ids missing from the registry are skipped.
			Optional<TentacleInjectContext> optionalCallerToKeepStateForOld = injectContexts.stream().filter(item -> item.isKeepStateForCaller()).findFirst();
			if (optionalCallerToKeepStateForOld.isPresent()) {
				componentsToKeepStateForSet.add(optionalCallerToKeepStateForOld.get().getCallerToKeepStateFor());
			}
			Optional<TentacleInjectContext> optionalComponentsToKeepStateFor = injectContexts.stream().filter(item -> item.isComponentsToKeepStateFor()).findFirst();
			if (optionalComponentsToKeepStateFor.isPresent()) {
				Arrays.stream(optionalComponentsToKeepStateFor.get().getComponentsToKeepStateFor()).forEach(item->{
					Object controller = controllerRegistry.get(item);
					if(controller!=null)
						componentsToKeepStateForSet.add(controller);
				});
			}

			// Resets requested by id run before the keep-state set is applied and even when state
			// is kept for all, so a controller listed here is reset even if it is also kept.
			injectContexts.stream().filter(item -> item.getResetStateFor() != null).flatMap(item -> Arrays.stream(item.getResetStateFor())).forEach(this::resetConsumerForControllerId);

			GlobalRepoService.getInstance().setCurrentLayout(activeLayoutId);
			// The resolved id must be a registered layout; otherwise paneAndConsumers is null and
			// the queued work fails.
			Pair<Supplier<Pane>, Supplier<Object[]>> paneAndConsumers = layouts.get(activeLayoutId);

			List<TentacleComponentLifeCycle> controllers = new ArrayList<>();
			controllers.addAll(getControllers(paneAndConsumers.getRight()));

			activeLayout = paneAndConsumers.getLeft().get();
			LOGGER.info("Layoutid {}", activeLayoutId);
			// With hardwiring, the layout must be a BorderPane. A "two" layout gets the viewer in
			// the center and a "three" layout gets it on the right. That viewer's controller joins
			// the list for activate and resize but is kept, so it is not reset, injected or
			// initialised.
			if ((activeLayoutId.startsWith("two") || activeLayoutId.startsWith("three")) && hardwiredForRightPane) {
				BorderPane bp = ((BorderPane) activeLayout);
				if (activeLayoutId.startsWith("two")) {
					VBox vBox = new VBox();
					vBox.getChildren().add(fileView2Pane);
					vBox.setAlignment(Pos.TOP_LEFT);
					bp.setCenter(vBox);
					controllers.add(pane2Controller);
					componentsToKeepStateForSet.add(pane2Controller);
				} else if (activeLayoutId.startsWith("three")) {
					VBox vBox = new VBox();
					vBox.getChildren().add(fileView3Pane);
					vBox.setAlignment(Pos.TOP_LEFT);
					bp.setRight(vBox);
					controllers.add(pane3Controller);
					componentsToKeepStateForSet.add(pane3Controller);
				}

			}

			if (!keepStateForAll) {
				// Only controllers of the active layout are reset; controllers of other layouts
				// keep their state.
				componentsToKeepStateForSet.addAll(getControllersToKeepStateFor());
				resetConsumer(activeLayoutId, componentsToKeepStateForSet);

				if (injectContexts != null) {
					// Each context is injected in list order into every controller not in the keep
					// set.
					for (TentacleInjectContext injectContext : injectContexts) {
						injectContext(controllers, injectContext, componentsToKeepStateForSet);
					}

				}
			}
			// The pane goes in after injection and before ___init, so injected values are already
			// set when a controller initialises.
			this.tabPane.getChildren().clear();
			this.tabPane.getChildren().add(activeLayout);

			if (!keepStateForAll) {
				// ___init runs only for controllers that are not kept, but activate runs for every
				// controller of the layout.
				callExecute(controllers, componentsToKeepStateForSet);
				activateConsumers(controllers);
			}
			// Resizing runs in every case, including a full keep-state switch.
			resizeActiveLayout();
			resizeConsumers(controllers);
			if (postHook != null) {
				postHook.run();
			}
		});
	}

	public Pane getActiveLayout() {
		return activeLayout;
	}

	public String getActiveLayoutId() {
		return activeLayoutId;
	}

	public Pane getTabPane() {
		return tabPane;
	}

	/**
	 * Execute activate on all given tab consumers
	 */
	public void activateConsumers(List<TentacleComponentLifeCycle> tablifeCycleEventConsumers) {
		// Each consumer receives the static active layout id, not an id tied to the given list.
		tablifeCycleEventConsumers.stream().forEach(item -> item.activate(activeLayoutId));
	}

	/**
	 * Execute inactive on all given tab consumers
	 */
	public void inactiveConsumers(List<TentacleComponentLifeCycle> tablifeCycleEventConsumers) {
		tablifeCycleEventConsumers.stream().forEach(item -> item.inactive(activeLayoutId));
	}

	/**
	 * Execute resize on all tab consumers
	 */
	public void resizeConsumers(List<TentacleComponentLifeCycle> tablifeCycleEventConsumers) {
		tablifeCycleEventConsumers.stream().forEach(item -> item.resize(activeLayoutId));
	}

	private void resetConsumer(Set<Object> componentsToKeepStateForSet) {
		// Resets controllers of every registered layout, except those in the given set.
		layouts.values().stream().flatMap(item -> getControllers(item.getRight()).stream()).collect(Collectors.toList()).stream().filter(item -> !(componentsToKeepStateForSet.contains(item))).forEach(item -> resetConsumer(item));
	}

	private void resetConsumer(String layoutId, Set<Object> componentsToKeepStateForSet) {
		// An id with no registered layout resets nothing.
		Pair<Supplier<Pane>, Supplier<Object[]>> supplierListPair = layouts.get(layoutId);
		if (supplierListPair != null) {
			getControllers(layouts.get(layoutId).getRight()).stream().filter(item -> !(componentsToKeepStateForSet.contains(item))).forEach(item -> resetConsumer(item));
		}

	}


	private void resetConsumerForControllerId(String id) {
		// An id missing from the registry is ignored.
		Optional.ofNullable(controllerRegistry.get(id)).ifPresent(this::resetConsumer);
	}

	private void resetConsumer(Object tablifeCycleEventConsumer) {
		// Registry entries reset by id must implement TentacleComponentLifeCycle, since this cast
		// is outside the try of the reset call.
		resetConsumer((TentacleComponentLifeCycle) tablifeCycleEventConsumer);
	}

	private void resetConsumer(TentacleComponentLifeCycle tablifeCycleEventConsumer) {
		try {
			// getMethod finds only public methods, inherited ones included. Any failure, including
			// an exception thrown by ___reset itself, is swallowed.
			Method m = tablifeCycleEventConsumer.getClass().getMethod("___reset");
			m.invoke(tablifeCycleEventConsumer);
		} catch (Exception e) {
			// Consumers without a reset method are ignored
		}
	}

	protected void injectContext(List<TentacleComponentLifeCycle> tablifeCycleEventConsumers, TentacleInjectContext injectContext, Set<Object> componentsToKeepStateForSet) {
		// Maybe have an array of injectamables

		tablifeCycleEventConsumers.stream().filter(item -> !componentsToKeepStateForSet.contains(item)).forEach(item -> {
			Object[] params = injectContext.getParams();

			// Builds the method prefix from the context prefix; for example the prefix "file"
			// gives "___setFile". Every public method that starts with that prefix and has as many
			// parameters as there are params is tried, so several setters can each receive the
			// same values.
			String injectNamePrefix = "___set" + StringUtils.capitalize(injectContext.getPrefix());

			for (Method method : item.getClass().getMethods()) {
				if (method.getName().startsWith(injectNamePrefix) && method.getParameterTypes().length == params.length) {
					boolean signatureMatch = true;
					;
					// Each argument is checked against its parameter type in order, and the check
					// stops at the first mismatch.
					for (int i = 0; i < params.length; i++) {
						try {
							signatureMatch = examine(params[i], method.getParameterTypes()[i]);
							if (!signatureMatch) {
								break;
							}
						} catch (Exception e) {
							signatureMatch = false;
						}
					}

					if (signatureMatch) {
						LOGGER.info("Signature match for {} on {}", method.getName(), item.getClass());

						try {
							// Each matching method is invoked, not only the first. A failing
							// setter is logged and does not stop the others.
							method.invoke(item, params);
						} catch (Exception e) {
							LOGGER.warn("Unable to inject params ", e);
						}
					} else {
						LOGGER.info("No signature match found for {}", injectNamePrefix);
					}

				}
			}
		});
	}

	protected void callExecute(List<TentacleComponentLifeCycle> tablifeCycleEventConsumers, Set<Object> componentsToKeepStateForSet) {
		tablifeCycleEventConsumers.stream().filter(item -> !componentsToKeepStateForSet.contains(item)).forEach(item -> {
			try {
				// A controller without a public ___init method is skipped silently; any other
				// failure, including an exception thrown inside ___init, is logged.
				Method m = item.getClass().getMethod("___init");
				m.invoke(item);
			} catch (NoSuchMethodException e) {
			} catch (Exception e) {
				LOGGER.error("Exception when calling init!", e);
			}
		});

	}

	@Override
	public void activate() {
		if (activeLayoutId != null) {
			// Uses the static layout id, which must be registered in this tab.
			activateConsumers(getControllers(layouts.get(activeLayoutId).getRight()));
		}
	}

	@Override
	public void inactive() {

		if (activeLayoutId != null) {
			inactiveConsumers(getControllers(layouts.get(activeLayoutId).getRight()));
		}

	}

	@Override
	public void resize() {

		if (activeLayoutId != null) {
			resizeConsumers(getControllers(layouts.get(activeLayoutId).getRight()));
			// The layout hook runs after the consumers are resized; it does nothing here and is
			// meant to be overridden.
			resizeActiveLayout();
		}
	}

	public void resizeActiveLayout() {
	}

}
