/*
 * Base for JavaFX window controllers that records how a window closed and runs a close callback
 * and a closeDialog hook at most once each. Supplying a stage, through the constructor or
 * setStage, schedules listener setup on the FX thread. Close requests mark the window as closed by
 * the user, and maximize changes reach maximeMinimizeEvent. When the stage hides, its position and
 * size are stored under the fxml name plus an instance suffix before close runs. Subclasses may
 * register values with an ElementChangedHelper to detect edits.
 */
package se.draletro.assembly64.model;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import se.draletro.assembly64.fx.GenericControllerResponseCallback;
import se.draletro.assembly64.service.ScreenLocationService;
import se.draletro.assembly64.util.ElementChangedHelper;

public abstract class BaseGuiController {

	/**
	 * Set by the close-request filter; close reads it to skip the callback when
	 * skipCallbackOnWindowClose is on.
	 */
	protected boolean windowClosedByCloseWindowOrCancelButton;

	private String fxmlName;
	private Stage stage;
	private boolean cancelShow;
	private GenericControllerResponseCallback onCloseCallback;
	/**
	 * These two guards keep the callback and closeDialog single, since close can be reached both
	 * directly and from the hiding handler.
	 */
	private boolean closeAlreadyCalledOnCallback;
	private boolean closeAlreadyCalledForIntenalClose;
	private Parent root;
	private ElementChangedHelper elementChangedHelper;
	private boolean skipCallbackOnWindowClose;

	public BaseGuiController(Stage stage) {
		this.stage = stage;
		
		attachCloseListener();
	}

	public BaseGuiController() {
		
	}
	
	private void attachCloseListener() {
		// Runs later on the FX thread and needs the stage to have a scene by then. fxmlName is
		// read when the stage hides, so it must be set before that or the keys begin with "null".
		Platform.runLater(() -> {
			getStage().getScene().getWindow().addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, event -> {
				this.windowClosedByCloseWindowOrCancelButton = true;
			});
			
			stage.maximizedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> ov, Boolean oldVal, Boolean newVal) {
					maximeMinimizeEvent(newVal);
				}
			});
			
			// The suffix is read once here, so a later change in what getComponentInstanceSuffix
			// returns does not move the stored keys.
			String suffix = getComponentInstanceSuffix();
			
			stage.setOnHiding(event -> {
				// Two entries per window: for fxmlName "Player" and suffix "2" the location goes
				// under "Player2" and the size under "Player_size2".
				ScreenLocationService.getInstance().setComponentLocation(this.fxmlName + suffix, stage.getX(), stage.getY());
				ScreenLocationService.getInstance().setComponentLocation(this.fxmlName + "_size" + suffix, stage.getWidth(), stage.getHeight());
				// close calls getStage().close() again on a stage that is already hiding; the
				// guards stop the callback and closeDialog from repeating.
				close();
			});
		});
	}            

	public void setFxmlName(String fxmlName) {
		this.fxmlName = fxmlName;
	}
	
	public final Stage getStage() {
		return stage;
	}

	/**
	 * Each call attaches another set of listeners, so calling it after the stage constructor or
	 * twice registers them more than once.
	 */
	public final void setStage(Stage stage) {
		this.stage = stage;
		
		attachCloseListener();
	}

	public Parent getRoot() {
		return root;
	}

	public void setRoot(Parent root) {
		this.root = root;
	}
	
	public final boolean isShowCancelled() {
		return cancelShow;
	}

	protected void setCancelShow(boolean cancelShow) {
		this.cancelShow = cancelShow;
	}

	public void setSkipCallbackOnWindowClose(boolean skipCallbackOnWindowClose) {
		this.skipCallbackOnWindowClose = skipCallbackOnWindowClose;
	}

	public void setOnCloseCallback(GenericControllerResponseCallback onCloseCallback) {
		this.onCloseCallback = onCloseCallback;
	}

	/**
	 * Closes the stage; closeDialog is called only once.
	 */
	@FXML
	public final void close() {
		// The callback runs when one is set and has not run yet, and either skipping is off or the
		// window was not closed by a close request. With skipping on, the window's close button
		// suppresses it, while a direct close call does not.
		if (this.onCloseCallback != null && ((!this.skipCallbackOnWindowClose || (this.skipCallbackOnWindowClose && !windowClosedByCloseWindowOrCancelButton))) && !this.closeAlreadyCalledOnCallback) {
			this.closeAlreadyCalledOnCallback = true;
			this.onCloseCallback.execute(this);
		}
	
		// The stage is closed on every call, repeated ones included.
		getStage().close();
		
		// The flag is set after closeDialog returns, so an exception thrown from it leaves the
		// flag false and a later close calls closeDialog again.
		if (!this.closeAlreadyCalledForIntenalClose) {
			closeDialog();
			this.closeAlreadyCalledForIntenalClose = true;
		}
	}
	
	protected void registerValuesToChangeHelper(Object... values) {
		
		// Only the first registration counts; later calls keep the original helper and ignore
		// their values.
		if (elementChangedHelper == null) {
			elementChangedHelper = new ElementChangedHelper(values);
		}
	}
	

	protected boolean wasValuesChanged(Object... items) {
		// Without a prior registration, no change is ever reported.
		if (elementChangedHelper == null) {
			return false;
		}

		return elementChangedHelper.wasChanged(items);
	}
	
	// Returns true if the current data in the window was changed.
	public boolean wasValuesChanged() {
		// The base version reports no change; subclasses override it to compare their own data.
		return false;
	}
	
	protected void closeDialog() {	
	}
	
	/**
	 * Receives the new maximized state on each change, on the FX thread.
	 */
	protected void maximeMinimizeEvent(boolean maximized) {
		
	}
	
	// Suffix that differentiates the current window from other windows of the same controller
	// when its location and size are stored.
	public String getComponentInstanceSuffix() {
		return "";
	}
}
