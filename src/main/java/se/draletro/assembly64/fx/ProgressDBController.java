/*
 * Reports progress of a cancelable task like the plain progress dialog, but enables and disables
 * OK and cancel instead of swapping them, and two flags can suppress the open-folder button. init
 * stores the count, task, folder path and done text and resets the button states; increaseProgress
 * and updateProgress move the bar, log collects messages, and progressDone ends the run on the FX
 * thread. A window close request, closeDialog and openDownloadFolder all set the closed flag and
 * call Support.refreshTree.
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

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.CancelableTask;
import se.draletro.assembly64.service.PlatformInfoService;

public class ProgressDBController extends BaseGuiController {


	private static final int OK_CANCEL_X = 563;
	private static final double OK_LAYOUT_X = 638d;
	private static Logger LOGGER = LoggerFactory.getLogger(ProgressDBController.class);
	private static final Double FINISHED = 1.0;
	private boolean closed;
	/**
	 * Set by hideAllButtons; progressDone checks it so the folder button stays hidden.
	 */
	private boolean hideAllButtons;
	/**
	 * Set through setHideDownloadedButton; when true it also keeps the folder button hidden at
	 * completion.
	 */
	private boolean hideOpenDownloadedButton = false;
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

	/**
	 * Re-enables OK and cancel and hides the folder and log buttons, so a reused instance starts
	 * with those reset; it also creates the message list that log needs.
	 */
	public void init(Integer items, CancelableTask cancelTask, String path, String doneText) {
		this.items = items;
		this.cancelTask = cancelTask;
		this.path = path;
		this.doneText = doneText;
		okImage.setDisable(false);
		openDownloadFolderImage.setVisible(false);
		cancelImage.setDisable(false);
		viewLogButton.setVisible(false);
		logMessages = new ArrayList<>();
		getStage().setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				closeProgressDialog();
			}
		});
	}

	public void setHideDownloadedButton(boolean hideOpenDownloadedButton) {
		this.hideOpenDownloadedButton = hideOpenDownloadedButton;
	}

	@Override
	protected void closeDialog() {
		closeProgressDialog();
	}


	/**
	 * The fraction done is counter over items, so 5 of 20 gives 0.25.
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
	 * Hides the buttons at once, and the flag stops progressDone from showing the folder button
	 * later; progressDone only changes the disabled state of OK and cancel, so they stay hidden.
	 */
	public void hideAllButtons() {
		this.hideAllButtons = true;
		cancelImage.setVisible(false);
		okImage.setVisible(false);
		openDownloadFolderImage.setVisible(false);
	}

	/**
	 * While the task still reports running, doneText is shown, with the folder button unless
	 * either hide flag is set (path is not checked here); otherwise "Cancelled...". OK ends
	 * enabled and cancel disabled.
	 */
	public void progressDone() {
		Platform.runLater(() -> {
            getStage().show();
            updateProgress(FINISHED);
            okImage.setDisable(false);
            cancelImage.setDisable(true);
            okImage.setLayoutX(OK_LAYOUT_X);
            cancelImage.setLayoutX(OK_CANCEL_X);
            showLogIfPresent();
            if (cancelTask.isRunning()) {
                progressLabel.setText(doneText);
                if (!hideAllButtons && !hideOpenDownloadedButton) {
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
	 * After the task's cancel call, both OK and cancel are disabled, so neither can be clicked
	 * afterwards.
	 */
	@FXML
	protected void cancel() {
		cancelTask.cancel();
		Platform.runLater(() -> {
			okImage.setDisable(true);
			okImage.setLayoutX(OK_LAYOUT_X);
			cancelImage.setLayoutX(OK_CANCEL_X);
			cancelImage.setDisable(true);
			progressLabel.setText("Cancelled!!");
			showLogIfPresent();

		});
	}

	private void showLogIfPresent() {
		if (logMessages.size() > 0) {
			viewLogButton.setVisible(true);
		}
	}

	public void updateProgress(final Double progress) {
		if (progressBar != null) {
			Platform.runLater(() -> progressBar.setProgress(progress));
		}
	}

	/**
	 * The closed flag is set and the tree refreshed even when opening the folder fails.
	 */
	public void openDownloadFolder() {
		try {
			PlatformInfoService.getInstance().openFolder(path);
		} catch (Exception e) {
			LOGGER.error("Unable to open downloadfolder " + path);
		}
		closeProgressDialog();
	}

	/**
	 * Shared by the window close handler, closeDialog and openDownloadFolder.
	 */
	private void closeProgressDialog() {
		closed = true;
		Support.refreshTree();
	}

	public boolean isClosed() {
		return closed;
	}


}
