/*
 * Drives a progress dialog for a cancelable task. init stores the item count, task, optional
 * folder path and texts; callers then advance the bar with increaseProgress, add lines with log,
 * and finish with progressDone or toggleButtons(true). Every UI change is posted through
 * Platform.runLater, so progress can be reported from worker threads. On completion or cancel the
 * OK button replaces cancel, and a view-log button appears if any message was logged. Closing the
 * window or calling closeDialog only sets a flag that isClosed reports.
 */
package se.draletro.assembly64.fx;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.CancelableTask;
import se.draletro.assembly64.service.PlatformInfoService;

public class ProgressControllerDialog extends BaseGuiController {

	/**
	 * Layout x positions that progressDone and cancel give the cancel and OK buttons once the work
	 * stops.
	 */
	private static final int OK_CANCEL_X = 513;
	private static final double OK_LAYOUT_X = 588d;
	private static final Double FINISHED = 1.0;
	private static Logger LOGGER = LoggerFactory.getLogger(ProgressControllerDialog.class);
	/**
	 * Set by a window close request or by closeDialog, and never reset.
	 */
	private boolean closed;
	private List<String> logMessages;

	@FXML
	private ProgressBar progressBar;
	@FXML
	private Label progressLabel;
	@FXML
	private Button okImage;
	@FXML
	private Button cancelImage;
	@FXML
	private Button openDownloadFolderImage;
	@FXML
	private Button viewLogButton;

	private int items;
	private int counter;
	private String path;
	private CancelableTask cancelTask;
	private String doneText;

	/**
	 * false enables only cancel, for work still running; true enables only OK and also runs
	 * progressDone.
	 */
	public void toggleButtons(boolean state) {
		if (!state) {
			okImage.setDisable(true);
			cancelImage.setDisable(false);
		} else {
			okImage.setDisable(false);
			cancelImage.setDisable(true);
		}
		if (state) {
			progressDone();
		}
	}


	public void init(Integer items, final CancelableTask cancelTask, String text, String doneText) {
		init(items, cancelTask, null, text, doneText);
	}

	/**
	 * Must run before log, viewLog or progressDone, because it creates the message list and stores
	 * the task they read; a null items throws on unboxing.
	 */
	public void init(Integer items, final CancelableTask cancelTask, String path, String text, String doneText) {
		this.items = items;
		this.cancelTask = cancelTask;
		this.path = path;
		this.doneText = doneText;
		openDownloadFolderImage.setVisible(false);
		viewLogButton.setVisible(false);
		logMessages = new ArrayList<>();
		setProgressLabel(text);
		getStage().setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				closeProgressDialog();
			}
		});
	}

	@Override
	protected void closeDialog() {
		closeProgressDialog();
	}

	/**
	 * The fraction done is counter over items, so 3 of 12 gives 0.25; init does not reset counter.
	 */
	public void increaseProgress() {
		counter++;
		updateProgress((double) counter / (double) items);
	}

	public void viewLog() {
		ViewFileFromDiskController.viewViewFileFromDiskController(logMessages, "Log");
	}

	public void setProgressLabel(final String msg) {
		Platform.runLater(() -> progressLabel.setText(msg));
	}

	public void progressDone(final String doneText) {
		this.doneText = doneText;
		progressDone();
	}

	/**
	 * The final label depends on the task: if cancelTask.isRunning() still reports true, doneText
	 * is shown, plus the folder button only when a path was given; otherwise the label reads
	 * "Cancelled...".
	 */
	public void progressDone() {
		Platform.runLater(() -> {
			getStage().show();
			updateProgress(FINISHED);
			okImage.setVisible(true);
			cancelImage.setVisible(false);
			okImage.setLayoutX(OK_LAYOUT_X);
			cancelImage.setLayoutX(OK_CANCEL_X);
			showLogIfPresent();
			if (cancelTask.isRunning()) {
				progressLabel.setText(doneText);
				if (path != null) {
					openDownloadFolderImage.setVisible(true);
				}
			} else {
				progressLabel.setText("Cancelled...");
			}
		});
	}

	public void log(String message) {
		logMessages.add(message);
	}

	/**
	 * The task is asked to cancel first, then the button swap and label change are queued on the
	 * FX thread.
	 */
	@FXML
	protected void cancel() {
		cancelTask.callCancel();
		Platform.runLater(() -> {
            okImage.setVisible(true);
            okImage.setLayoutX(OK_LAYOUT_X);
            cancelImage.setLayoutX(OK_CANCEL_X);
            cancelImage.setVisible(false);
			progressLabel.setText("Cancelled!!");
			showLogIfPresent();

        });
	}

	private void showLogIfPresent() {
		if (logMessages.size() > 0) {
			viewLogButton.setVisible(true);
		}
	}

	/**
	 * Does nothing when the progress bar was not injected.
	 */
	public void updateProgress(final Double progress) {
		if (progressBar != null) {
			Platform.runLater(() -> progressBar.setProgress(progress));
		}
	}

	/**
	 * A failure to open the folder is only logged, not shown to the user.
	 */
	public void openDownloadFolder() {
		try {
			PlatformInfoService.getInstance().openFolder(path);
		} catch (Exception e) {
			LOGGER.error("Unable to open downloadfolder " + path);
		}
	}

	private void closeProgressDialog() {
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}


}
