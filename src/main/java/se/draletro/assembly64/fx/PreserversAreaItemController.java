/*
 * Drives the dialog for reviewing one preservation item: init fills the labels and note, decides
 * which controls can be used, and may open the item's file in an image viewer. What can be edited
 * depends on whether the session's email matches the item's handler, whether the binary was
 * removed on the server, and whether the user has the preserver feature. Saving, or the assign
 * preserve/reject shortcuts, sends an updated copy to the preservation service and closes on
 * success, and flags readable through getters record whether the save succeeded and whether the
 * next item was asked for. A static count of open dialogs lets "next_preserver_item" messages act
 * only when exactly one is open.
 */
package se.draletro.assembly64.fx;

import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.DirectoryChooser;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.event.OpenNextPreserverFileEvent;
import se.draletro.assembly64.model.preserve.PreservationItem;
import se.draletro.assembly64.model.preserve.PreservationStatus;
import se.draletro.assembly64.model.tree.ArtifactFile;
import se.draletro.assembly64.service.DownloadArtifactsService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.PathService;
import se.draletro.assembly64.service.PreservationService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.LocalStorageUtil;

public class PreserversAreaItemController extends BaseGuiController {
	@FXML
	private Label nameLabel;
	@FXML
	private Label submitterLabel;
	@FXML
	private Label handledByLabel;
	@FXML
	private TextArea noteArea;
	@FXML
	private CheckBox handledByMeCheckbox;
	@FXML
	private CheckBox autoOpenElaine;
	@FXML
	private ChoiceBox<PreservationStatus> itemStatus;
	@FXML
	private Button saveButton;
	@FXML
	private Button assignPreservedButton;
	@FXML
	private Button assignPreserveCloseAndOpenNextButton;
	@FXML
	private Button assignRejectButton;
	@FXML
	private Button assignRejectCloseAndOpenNextButton;
	@FXML
	private Button downloadButton;
	@FXML
	private Button openInBrowserButton;
	/**
	 * Replaced by the updated copy after every successful server update; next is only stored for
	 * getNext.
	 */
	private PreservationItem item;
	private PreservationItem next;
	private PreservationService preservationService;
	private DownloadArtifactsService downloadArtifactsService;
	private boolean openNextItemUponClose;
	private boolean closedWithoutSave;
	private boolean updatedServerOk;
	private FileViewerController imageAnalyzer;
	/**
	 * Shared by all dialogs: raised in init, lowered in closeDialog, and checked by the next-item
	 * message handler.
	 */
	private static int instanceCounter;

	public void init(PreservationItem item, PreservationItem next) {
		MessagingService.getInstance().register(this);
		instanceCounter++;
		preservationService = PreservationService.getInstance();
		downloadArtifactsService = DownloadArtifactsService.getInstance();
		nameLabel.setText(item.getName());
		submitterLabel.setText(item.getSubmitter());
		noteArea.setWrapText(true);
		noteArea.setText(item.getNote());
		handledByLabel.setText(item.getHandledBy());
		saveButton.setVisible(false);

		// The handler comparison ignores case; when nobody handles the item the checkbox stays
		// free so the user can claim it, while note and status stay disabled until then.
		if (item.getHandledBy() != null && Support.getSessionInfo().getEmail().toLowerCase().equals(item.getHandledBy().toLowerCase())) {
			handledByMeCheckbox.setSelected(true);
			saveButton.setVisible(true);
		} else {
			// Handled by someone else: the checkbox is cleared and locked.
			if (item.getHandledBy() != null) {
				handledByMeCheckbox.setSelected(false);
				handledByMeCheckbox.setDisable(true);
			}
			noteArea.setDisable(true);
			itemStatus.setDisable(true);
		}

		// A binary marked "Y" as removed locks the form and appends a notice to the note, keeping
		// any existing text.
		if ("Y".equals(item.getBinaryRemoved())) {
			downloadButton.setVisible(false);
			openInBrowserButton.setVisible(false);
			itemStatus.setDisable(true);
			handledByMeCheckbox.setDisable(true);
			saveButton.setVisible(false);
			if (noteArea.getText() != null) {
				noteArea.setText(noteArea.getText() + "\nBINARY HAS BEEN REMOVED BY SERVER TO SAVE SPACE!!");
			} else {
				noteArea.setText("BINARY HAS BEEN REMOVED BY SERVER TO SAVE SPACE!!");
			}
			noteArea.setDisable(true);
		}

		itemStatus.setItems(FXCollections.observableArrayList(PreservationStatus.ACTIVE,
				PreservationStatus.PRESERVED, PreservationStatus.PENDING, PreservationStatus.NONSCENE,
				PreservationStatus.REJECTED));
		// The item's status string is mapped to the enum so the matching choice is selected.
		itemStatus.getSelectionModel().select(PreservationStatus.fromString(item.getStatus()));
		this.item = item;
		this.next = next;
		if (SettingsService.getInstance().getSettingBoolean("autoOpenElaine", true)) {
			autoOpenElaine.setSelected(true);
		}
		// The viewer opens at start only when the setting is on (default true) and the binary is
		// not marked removed; null or "N" both count as present.
		if ((item.getBinaryRemoved() == null || "N".equalsIgnoreCase(item.getBinaryRemoved()))
				&& autoOpenElaine.isSelected()) {
			openInImageBrowser();
		}

		// users without the preserver feature get a read-only view
		if (UserService.getInstance().hasNotFeature("preserver")) {
			saveButton.setVisible(false);
			handledByLabel.setVisible(false);
			assignRejectCloseAndOpenNextButton.setVisible(false);
			assignRejectButton.setVisible(false);
			assignPreserveCloseAndOpenNextButton.setVisible(false);
			assignPreservedButton.setVisible(false);
			itemStatus.setDisable(true);
			handledByMeCheckbox.setVisible(false);
		}
	}

	@Override
	protected void closeDialog() {
		// Unregisters from messages and lowers the open-dialog count; each dialog that ran init
		// must come through here once, or the count stays high and next-item messages are refused.
		MessagingService.getInstance().deRegister(this);
		instanceCounter--;
	}

	public void autoOpenElaine() {
		// Stores the preference, and turning it on opens the viewer right away.
		SettingsService.getInstance().addSetting("autoOpenElaine", autoOpenElaine.isSelected());
		if (autoOpenElaine.isSelected()) {
			openInImageBrowser();
		}
	}

	public PreservationItem getItem() {
		return item;
	}

	public PreservationItem getNext() {
		return next;
	}

	public void download() {
		// Cancelling the chooser returns null and nothing is downloaded; the target name is the
		// item name made filename-safe by Support.
		File location = new DirectoryChooser().showDialog(NullWindowOwner.of());
		if (location != null) {
			File file = LocalStorageUtil.getSubdirOrFile(location, Support.formatToProperFilename(item.getName()));
			downloadArtifactsService.downloadPreservationItem(file, item.getId());
			GenericMessageDialogController.withInfoPropsTextArea("Download ok!", "Downloaded to " + file.getAbsolutePath()).show();
		}
	}

	@Message(type = "next_preserver_item")
	public void ___openNextPreserverItem(OpenNextPreserverFileEvent evt) {
		// With more than one dialog open (or none) no dialog switches; a notice says so.
		if (instanceCounter != 1) {
			FlashNotificationSupport.flashNotificationTextInfo("Unable to switch to next item, instancecounter= " + instanceCounter);
			return;
		}
		// Users without the preserver feature ignore the message; otherwise the chosen action runs
		// on the JavaFX thread because it changes controls and closes the dialog.
		if (UserService.getInstance().hasFeature("preserver")) {
			Platform.runLater(() -> {
				switch (evt.getOpenState()) {
					case NEXT:
						openNext();
						break;
					case PRESERVED:
						assignPreserveCloseAndOpenNext();
						break;
					case NON_PRESERVED:
						assignRejectCloseAndOpenNext();
						break;
					default:
						break;
				}
			});
		}
	}

	public void openNext() {
		// Set before closing so getOpenNextItemOnClose reports true afterwards.
		openNextItemUponClose = true;
		close();
	}

	public boolean isClosedWithoutSave() {
		return closedWithoutSave;
	}

	public void assignPreserveAndClose() {
		// Sets the status and claims the item before saveData, so the saved copy carries PRESERVED
		// and the session's email; the dialog closes only if the server accepts it.
		itemStatus.setValue(PreservationStatus.PRESERVED);
		handledByMeCheckbox.setSelected(true);
		saveData();
	}

	public void assignRejectAndClose() {
		itemStatus.setValue(PreservationStatus.REJECTED);
		handledByMeCheckbox.setSelected(true);
		saveData();
	}

	public void assignPreserveCloseAndOpenNext() {
		// If the save fails the dialog stays open, but the next-item flag stays set.
		openNextItemUponClose = true;
		assignPreserveAndClose();
	}

	public void assignRejectCloseAndOpenNext() {
		openNextItemUponClose = true;
		assignRejectAndClose();
	}

	public void externalClose() {
		closeImageViewer();
		close();
	}

	/**
	 * Shares its lock with openInImageBrowser; does nothing when no viewer is open and clears the
	 * reference after closing one.
	 */
	synchronized public void closeImageViewer() {
		if (imageAnalyzer != null) {
			imageAnalyzer.close();
			imageAnalyzer = null;
		}
	}

	synchronized public void openInImageBrowser() {
		// Closing any open viewer first keeps at most one per dialog; the file is downloaded into
		// the temp folder under the last segment of the item name and opened in preserver mode.
		closeImageViewer();
		try {
			File storedFile = DownloadArtifactsService.getInstance().downloadPreservationItem(new File(PathService.getInstance().getTmpFolderAsString() + fileNameOf(item.getName())), item.getId());
			imageAnalyzer = FileViewerController.viewImage(FileViewerProps.newBuilder()
					.artifactFile(ArtifactFile.toArtifactFile(storedFile))
					.preserverMode()
					.requestFocus()
					.build());
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the stack trace is printed and an error dialog is queued to the
			// JavaFX thread from a background task, leaving imageAnalyzer null.
			ExecutorUtil.executeAsync(() -> {
				Platform.runLater(() -> {
					GenericMessageDialogController.withErrorProps("Error, unable to download file", "Most likely file was removed from server").showAndWait();
				});
			});
		}
	}

	public void saveData() {
		// The status comes from the choice-box selection; with nothing selected getStatus would
		// throw.
		PreservationItem updatedItem = PreservationItem.newBuilder(item)
				.note(noteArea.getText())
				.handledBy(getHandledBy())
				.status(itemStatus.getSelectionModel().getSelectedItem().getStatus())
				.build();

		// On success the local item becomes the updated copy and both viewer and dialog close; on
		// failure updatedServerOk is false and the dialog stays open with an error.
		if (preservationService.updatePreservationItem(updatedItem)) {
			updatedServerOk = true;
			item = updatedItem;
			closeImageViewer();
			close();
		} else {
			updatedServerOk = false;
			GenericMessageDialogController.withErrorProps("Error updating status", "Upnable to update the status:", true).show();
		}
	}

	public boolean isUpdatedServerOk() {
		return updatedServerOk;
	}

	private static String fileNameOf(String name) throws IOException {
		// Keeps only the last path element, so "dir/name.prg" becomes "name.prg"; empty, "." or
		// ".." names raise IOException, which openInImageBrowser turns into its error dialog.
		String fileName = new File(name).getName();
		if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
			throw new IOException("Invalid file name: " + name);
		}
		return fileName;
	}

	public boolean getOpenNextItemOnClose() {
		return openNextItemUponClose;
	}

	private String getHandledBy() {
		// A claimed item is handled by the session email in lower case; unclaimed sends null as
		// the handler.
		return handledByMeCheckbox.isSelected() ? (Support.getSessionInfo().getEmail().toLowerCase()) : null;
	}

	public void changeHandledByStatus() {
		// Toggling the claim always saves the item with ACTIVE status and the current note.
		PreservationItem updatedItem = PreservationItem.newBuilder(item)
				.note(noteArea.getText())
				.handledBy(getHandledBy())
				.status(PreservationStatus.ACTIVE.getStatus())
				.build();

		if (!preservationService.updatePreservationItem(updatedItem)) {
			// When the server rejects the update the checkbox is flipped back to its state before
			// the click.
			handledByMeCheckbox.setSelected(!handledByMeCheckbox.isSelected());
			GenericMessageDialogController.withErrorProps("Error updating status", "Unable to update the status:", true).show();
			return;
		}
		item = updatedItem;

		saveButton.setVisible(true);
		// Claiming unlocks status and note and shows the user as handler; unclaiming only clears
		// the label and leaves the controls as they were.
		if (handledByMeCheckbox.isSelected()) {
			saveButton.setVisible(true);
			handledByLabel.setText(Support.getSessionInfo().getEmail().toLowerCase());
			itemStatus.setDisable(false);
			noteArea.setDisable(false);
			itemStatus.getSelectionModel().select(PreservationStatus.fromString(item.getStatus()));
		} else {
			handledByLabel.setText("");
		}
	}
}
