/*
 * Drives the compact progress strip: a themed progress bar, a cancel icon, a label and an arrow
 * that toggles a detail panel. The panel is reached through two callbacks and a
 * ProgressBarDetailController passed to setProgressDetailControls, which must happen before
 * expand, setExpanded, reset or cancel run. A true "progress_bar" message resizes the strip and
 * applies the saved default expansion. Layout follows the parent tab pane's size. setProgress and
 * resizeWidth push their changes through Platform.runLater, so they may be called off the JavaFX
 * thread.
 */
package se.draletro.assembly64.fx;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.util.GuiUtils2;

public class ProgressBarController extends Node {

	/**
	 * Half the bar's width in pixels; the bar is centred by placing its left edge this far left of
	 * the middle.
	 */
	private final static int HALF_PROGRESS_BAR_WIDTH = 400;

	@FXML
	private AnchorPane anchorPane;

	@FXML
	private ProgressBar progressBar;

	@FXML
	private ImageView expandArrow;

	@FXML
	private ImageView cancelImage;
	
	@FXML
	private Label progressLabel;

	private Runnable showDetailsInGuiCallback;
	private Runnable hideDetailsInGuiCallback;
	private ProgressBarDetailController progressBarDetailController;

	/**
	 * Whether the detail panel is shown; only expand flips it.
	 */
	private boolean expanded;

	/**
	 * Loads this class's FXML and returns the root node with its controller, cast to the expected
	 * types.
	 */
	public static Pair<Node, ProgressBarController> inflate() {
		Pair<Parent, Object> progressbarNodeAndMenuController = GuiUtils2.loadFXML(ProgressBarController.class);
		return Pair.of((Node) progressbarNodeAndMenuController.getLeft(),
				(ProgressBarController) progressbarNodeAndMenuController.getRight());
	}

	@FXML
	public void initialize() {
		// Registration connects this instance to the messaging service; the handler below is
		// annotated for "progress_bar" messages.
		MessagingService.getInstance().register(this);
		cancelImage.setImage(ImageResolveService.getInstance().getThemedImage("progresswindow-cancel.png"));
		cancelImage.toFront();
		expandArrow.setImage(ImageResolveService.getInstance().getThemedImage("progresswindow-arrow-left-solid.png"));
		resizeWidth(GlobalRepoService.getInstance().getParentTabPane().getWidth(), GlobalRepoService.getInstance().getParentTabPane().getHeight());
	}

	public void setProgress(double progress) {
		Platform.runLater(() -> progressBar.setProgress(progress));
	}

	/**
	 * Publishes false on "progress_bar", which this class's own handler ignores. It then asks the
	 * detail controller to cancel the threaded artifact job only.
	 */
	public void cancel() {
		MessagingService.getInstance().publish("progress_bar", Boolean.FALSE);
		progressBarDetailController.cancelTask3();
	}

	/**
	 * Picks the icon and the hide or show callback from the state before the toggle. It then flips
	 * the flag, tells the detail controller the new state and lays the strip out again.
	 */
	public void expand() {
		if (expanded) {
			expandArrow.setImage(
					ImageResolveService.getInstance().getThemedImage("progresswindow-arrow-left-solid.png"));
			hideDetailsInGuiCallback.run();
		} else {
			expandArrow.setImage(
					ImageResolveService.getInstance().getThemedImage("progresswindow-arrow-up-solid.png"));
			showDetailsInGuiCallback.run();
		}
		expanded = !expanded;
		progressBarDetailController.update(expanded);
		resizeWidth(GlobalRepoService.getInstance().getParentTabPane().getWidth(), GlobalRepoService.getInstance().getParentTabPane().getHeight());
	}

	public boolean isExpanded() {
		return this.expanded;
	}
	
	/**
	 * Presets the flag to the opposite of state so the toggle in expand lands on state. For
	 * example, setExpanded(true) sets false, expand runs the show callback and leaves expanded
	 * true. Calling it with the current state still runs the matching callback.
	 */
	public void setExpanded(boolean state) {
		this.expanded = !state;
		this.expand();
	}

	@Message(type = "progress_bar")
	public void ___progressBarEvent(Boolean enable) {
		// Only true acts here. The setting pbar_default_expanded, false when absent, picks the
		// starting state.
		if (enable) {
			resizeWidth(GlobalRepoService.getInstance().getParentTabPane().getWidth(), GlobalRepoService.getInstance().getParentTabPane().getHeight());
			this.setExpanded(SettingsService.getInstance().getSettingBoolean("pbar_default_expanded", Boolean.FALSE));
		}
	}
	
	/**
	 * Unlike setProgress, this zeroes the bar at once on the calling thread. It then collapses the
	 * details through setExpanded.
	 */
	public void reset() {
		progressBar.setProgress(0);
		setExpanded(Boolean.FALSE);
	}
	
	/**
	 * Only width affects layout. Example with width 1000: the bar starts at 500 - 400 = 100, the
	 * cancel icon at 100 + 800 - 15 = 885, the arrow at 100 + 800 + 10 = 910 and the label at 500
	 * - 460 = 40.
	 */
	public void resizeWidth(final double width, final double height) {
		Platform.runLater(() -> {
			
			anchorPane.setMaxWidth(width);
			anchorPane.setMinWidth(width);
			anchorPane.setPrefWidth(width);

			progressBar.setLayoutX(((width / 2d) - Double.valueOf(HALF_PROGRESS_BAR_WIDTH)));
			progressBar.setLayoutX(((width / 2d) - Double.valueOf(HALF_PROGRESS_BAR_WIDTH)));

			cancelImage.setLayoutX(progressBar.getLayoutX() + Double.valueOf(HALF_PROGRESS_BAR_WIDTH * 2) - 15);
			progressLabel.setLayoutX((width / 2d) - Double.valueOf(HALF_PROGRESS_BAR_WIDTH + 60));
			expandArrow.setLayoutX(progressBar.getLayoutX() + Double.valueOf(HALF_PROGRESS_BAR_WIDTH * 2) + 10);
		});
	}

	public void setProgressDetailControls(Runnable showDetailsInGuiCallback, Runnable hideDetailsInGuiCallback, ProgressBarDetailController progressBarDetailController){
		this.showDetailsInGuiCallback = showDetailsInGuiCallback;
		this.hideDetailsInGuiCallback = hideDetailsInGuiCallback;
		this.progressBarDetailController = progressBarDetailController;
	}

}
