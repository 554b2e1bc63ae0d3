/*
 * Shows a file's directory listing next to its metadata and applies edits to it. A caller sets the
 * file, through init or ___setFileAndContentKey, and then runs ___init. ___init drops the previous
 * image loop, analyser and check results, opens the image when PreserveCheck.isImagesContainer
 * accepts the name, lists it, fills the metadata labels and, in preserver mode, runs the checks.
 * The fields diskImage and checksumResponses are shared by these steps: listDirectory reads both
 * to build the rows, and each disk change made here goes through edit, which saves the changed
 * image, reopens it from the file and lists it again. Key and mouse input reach handle, which
 * builds the context menu, runs the file, sends a message to the preserver tool or opens the
 * analyser. The controller joins the messaging service in initialize and leaves it in closeDialog.
 */
package se.draletro.assembly64.fx;

import droid64.d64.CbmFile;
import droid64.d64.DiskImage;
import droid64.d64.DiskImageType;
import droid64.d64.FileType;
import droid64.d64.Utility;
import droid64.db.DiskFile;

import droidext.ExtDroidUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

import se.draletro.assembly64.CopyPasteRegistry;
import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.tentacle.TentacleComponentLifeCycle;
import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.fx.util.DoubleclickDetectionHandler;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.ContentKey;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.DirArt;
import se.draletro.assembly64.model.FileViewerStateInfo;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.ObjectContainer;
import se.draletro.assembly64.model.ReturningTask;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.event.OpenNextPreserverFileEvent;
import se.draletro.assembly64.model.event.OpenNextPreserverFileEvent.OPEN_STATE;
import se.draletro.assembly64.model.preserve.ChecksumRequest;
import se.draletro.assembly64.model.preserve.ChecksumResponse;
import se.draletro.assembly64.model.tree.ArtifactFile;
import se.draletro.assembly64.service.DirartService;
import se.draletro.assembly64.service.ExecuteFileService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.MetadataGuiUpdaterService;
import se.draletro.assembly64.service.PathService;
import se.draletro.assembly64.service.SearchService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.util.D64Converter;
import se.draletro.assembly64.util.GuiUtils2;
import se.draletro.assembly64.util.PreserveCheck;

/**
 * The disk-image and file viewer. It lists the directory of a D64/D71/D81/T64, or the file itself,
 * beside the release's metadata and picture. Row i of items is entry i of the image. It is embedded
 * as a tentacle pane and opened as a dialog through viewImage. The directory's context menu holds
 * the disk edits (only for modifiable files), copy/cut/paste, dir-art and rip. In preserver mode
 * the entries are checked against the preserved data and the image analyser is opened.
 */
public class FileViewerController extends BaseGuiController implements TentacleComponentLifeCycle {

	/**
	 * Picks the bottom margin in resize: THREE leaves 80 units below the list, and any other
	 * value, or null, leaves 20.
	 */
	public enum FILEVIEWTYPE {TWO, THREE}

	/**
	 * initialize enables multiple selection, so copy, cut, delete, rip and Save as Dir-Art act on
	 * several rows at once.
	 */
	@FXML
	protected ListView<String> items;

	/**
	 * ___init fills these only when releaseName is present in the loaded layout.
	 */
	@FXML
	protected Label releaseName, group, place, eventName, rating, date, groupLabel, placeLabel, eventLabel, ratingLabel, dateLabel;

	@FXML
	protected Button toContentSourceButton;

	@FXML
	protected ImageView contentSourceImageView, contentImage;

	/**
	 * Disk name and ID of the listed image, or the file name. Not every view has it.
	 */
	@FXML
	private Label diskName;

	/**
	 * Set at the end of initialize. ___init calls initialize only while this is false, and
	 * setInitialized(false) makes the next call run it again.
	 */
	protected boolean initialized;
	protected UserService userService;

	private FILEVIEWTYPE fileviewType;
	/**
	 * The file on show. When it is null, ___init returns before listing anything and handle
	 * ignores all input.
	 */
	private ArtifactFile artifactFile;
	/**
	 * Passed to the metadata lookup, with ContentKey.createNoContentFound() used in its place when
	 * null.
	 */
	private ContentKey contentKey;
	/**
	 * Turns on the checksum pass in ___init, the analyser on Enter or double click, and the
	 * left-arrow and N/P/R messages in handle.
	 */
	private boolean preserverMode;
	/**
	 * The opened image, or null when the file is not a disk image.
	 */
	private DiskImage diskImage;
	/**
	 * Holds the source link that toSource opens; ___reset clears it.
	 */
	private final ObjectContainer<String> toSiteContainer = new ObjectContainer<>();
	/**
	 * Holds the scheduled future of the metadata image loop, so closeImageLoop can cancel it
	 * before another file is shown or on reset.
	 */
	private final ObjectContainer<ScheduledFuture> futureContainer = new ObjectContainer<>();
	/**
	 * Preserver mode: the check result per entry index (0 for a file that is not an image).
	 */
	private final Map<Integer, ChecksumResponse> checksumResponses = new HashMap<>();
	/**
	 * At most one analyser window is kept: openAnalyzer closes the previous one first, and ___init
	 * and ___reset close it too.
	 */
	private ImageAnalyzerShowInfoController analyzer;

	/**
	 * The three inflate variants differ only in the FXML name they load.
	 */
	public static Pair<Parent, FileViewerController> inflate() {
		return inflate("file-viewer");
	}

	public static Pair<Parent, FileViewerController> inflateBigView() {
		return inflate("file-viewer-big");
	}

	public static Pair<Parent, FileViewerController> inflateBare() {
		return inflate("file-viewer-bare");
	}

	/**
	 * The cast needs the FXML to declare this class as its controller; otherwise it fails with
	 * ClassCastException.
	 */
	private static Pair<Parent, FileViewerController> inflate(String name) {
		Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(FileViewerController.class, name);
		return Pair.of((Parent) nodeObjectPair.getLeft(), (FileViewerController) nodeObjectPair.getRight());
	}

	/**
	 * Opens the viewer in its own window. Callers close it through close().
	 */
	public static FileViewerController viewImage(FileViewerProps props) {
		// The window title is the file name; the file and the preserver flag, boxed as a Boolean,
		// are handed to the dialog as params.
		FileViewerController controller = GuiUtils2.showDialog(DialogProperties.newBuilder("file-viewer-view.fxml")
				.title(props.getArtifactFile().getPath().getName())
				.resizeable(true)
				.params(props.getArtifactFile(), Boolean.valueOf(props.getPreserverMode()))
				.build());
		// Without the flag, the new window gets no explicit focus request.
		if (props.getRequestFocus()) {
			controller.getStage().requestFocus();
		}
		return controller;
	}

	@FXML
	public void initialize() {
		// Returns early, so repeated calls leave the existing registration and handlers in place.
		if (initialized) {
			return;
		}
		userService = UserService.getInstance();
		MessagingService.getInstance().register(this);
		items.setPlaceholder(new Label(""));
		items.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		GuiUtils2.setText("Group", groupLabel);
		GuiUtils2.setText("Event", eventLabel);
		GuiUtils2.setText("Place", placeLabel);
		GuiUtils2.setText("Rating", ratingLabel);
		GuiUtils2.setText("Date", dateLabel);
		// Set rather than added, so a second initialize after setInitialized(false) replaces them.
		DoubleclickDetectionHandler doubleClickDetection = new DoubleclickDetectionHandler(this::handle);
		// Keys go straight to handle on release, while mouse presses go through the detector,
		// which passes them on to handle.
		items.setOnKeyReleased(event -> handle(KeyOrEnterEvent.of(event)));
		items.setOnMousePressed(event -> doubleClickDetection.handleEvent(KeyOrEnterEvent.of(event)));
		initialized = true;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public void setFileviewType(FILEVIEWTYPE fileviewType) {
		this.fileviewType = fileviewType;
	}

	public void setReleaseNameSize(int size) {
		GuiUtils2.setFont(size, releaseName);
	}

	public void ___setFileAndContentKey(ArtifactFile artifactFile, ContentKey contentKey) {
		this.artifactFile = artifactFile;
		this.contentKey = contentKey;
	}

	/**
	 * The old image loop, analyser and results are dropped before the new file is opened, so
	 * nothing from the previous file reaches the rows or the analyser.
	 */
	public void ___init() {
		if (!initialized) {
			initialize();
		}
		closeImageLoop();
		closeAnalyzer();
		checksumResponses.clear();
		diskImage = null;
		// With no file, only the cleanup above runs; the rows and labels are not cleared here.
		if (artifactFile == null) {
			return;
		}
		// A read failure leaves diskImage null, so the file is then listed as one plain row.
		if (PreserveCheck.isImagesContainer(artifactFile.getPath().getName())) {
			try {
				diskImage = ExtDroidUtils.openDiskImage(artifactFile.getPath());
			} catch (Exception e) {
				FlashNotificationSupport.flashNotificationTextError("Unable to read " + artifactFile.getPath().getName());
			}
		}
		// Listed before the checks so the rows appear at once; checkPreserved lists them again
		// with the results.
		listDirectory();
		if (releaseName != null) {
			GuiUtils2.show(groupLabel, eventLabel, placeLabel, ratingLabel, dateLabel);
			String fileName = artifactFile.getPath().getName();
			// Without metadata the release name is left empty, so the file name is shown instead.
			MetadataGuiUpdaterService.getInstance().resolveAndPopulateMetadataFields(contentKey != null ? contentKey : ContentKey.createNoContentFound(),
					releaseName, eventName, date, group, rating, place,
					eventLabel, dateLabel, groupLabel, ratingLabel, placeLabel, null, null,
					contentSourceImageView, toSiteContainer, toContentSourceButton, contentImage, futureContainer,
					() -> {
						if (StringUtils.isEmpty(releaseName.getText())) {
							GuiUtils2.setTextAndShow(fileName, releaseName);
						}
					});
		}
		if (preserverMode) {
			checkPreserved();
		}
	}

	/**
	 * The preserver mode is off for null. A new file replaces the current one without a content key.
	 */
	public void init(ArtifactFile file, Boolean preserverMode) {
		this.preserverMode = Boolean.TRUE.equals(preserverMode);
		// The same path keeps the current content key and its metadata. A null file keeps the
		// current one and just reruns ___init.
		if (file != null && (artifactFile == null || !file.getPath().equals(artifactFile.getPath()))) {
			___setFileAndContentKey(file, ContentKey.createNoContentFound());
		}
		___init();
	}

	/**
	 * Unlike ___init, this clears the rows and labels. It keeps artifactFile and contentKey, so
	 * getCurrentState still reports the last file.
	 */
	public void ___reset() {
		closeImageLoop();
		closeAnalyzer();
		toSiteContainer.setPayload(null);
		checksumResponses.clear();
		diskImage = null;
		items.getItems().clear();
		GuiUtils2.blank(releaseName, group, place, eventName, rating, date, diskName);
	}

	public FileViewerStateInfo getCurrentStateInfo() {
		return FileViewerStateInfo.newBuilder().artifactFile(artifactFile).contentKey(contentKey).preserverMode(preserverMode).build();
	}

	public Pair<ArtifactFile, ContentKey> getCurrentState() {
		return Pair.of(artifactFile, contentKey);
	}

	@Override
	protected void closeDialog() {
		// Reset comes first, so the analyser window and image loop end with the dialog; then the
		// controller leaves the messaging service it joined in initialize.
		___reset();
		MessagingService.getInstance().deRegister(this);
	}

	private void closeImageLoop() {
		// Cancels through the metadata service and then empties the container, so a second call
		// does nothing.
		Optional.ofNullable(futureContainer.getPayload()).ifPresent(future -> MetadataGuiUpdaterService.getInstance().cancelScheduledFuture(future));
		futureContainer.setPayload(null);
	}

	private void closeAnalyzer() {
		if (analyzer != null) {
			analyzer.close();
			analyzer = null;
		}
	}

	/**
	 * One row per entry: blocks, quoted name and type, plus the 3L41N3 status once checked. A file
	 * that is not an image gets one row of its own.
	 */
	private void listDirectory() {
		List<String> rows = new ArrayList<>();
		if (diskImage != null) {
			// Each row looks up its check result by the entry's file number.
			for (DiskFile diskFile : diskImage.getDisk().getDiskFiles()) {
				rows.add(row(diskFile.getSize(), diskFile.getName(), ExtDroidUtils.getFileTypeString(diskFile.getFileType().type), diskFile.getFileNum()));
			}
			// The header is 0, then the disk name right-padded to 16 characters in quotes, then
			// the ID, e.g. 0 "GAMES           " followed by the ID.
			GuiUtils2.setText(String.format("0 \"%s\" %s", StringUtils.rightPad(diskImage.getBam().getDiskName(), 16), diskImage.getBam().getDiskId()), diskName);
		} else {
			File file = artifactFile.getPath();
			// Rounds the byte length up to whole units of 254: 1000 bytes give (1000+253)/254 = 4,
			// 254 give 1, 255 give 2 and an empty file gives 0.
			rows.add(row((int) ((file.length() + 253) / 254), FilenameUtils.getBaseName(file.getName()).toUpperCase(), FilenameUtils.getExtension(file.getName()).toUpperCase(), 0));
			GuiUtils2.setText(file.getName(), diskName);
		}
		items.getItems().setAll(rows);
	}

	/**
	 * Blocks are left-aligned in 5 columns and the quoted name is padded to 19, so row(4, "GAME",
	 * "PRG", 0) gives 4, four spaces, "GAME" padded to 19, a space and PRG.
	 */
	private String row(int blocks, String name, String type, int key) {
		ChecksumResponse response = checksumResponses.get(key);
		// A response whose preserved value is null shows UNPRESERVED, since only TRUE counts as
		// preserved.
		String status = response == null ? "" : Boolean.TRUE.equals(response.getPreserved()) ? "  PRESERVED" : "  UNPRESERVED";
		return String.format("%-5d%-19s %s%s", blocks, "\"" + name + "\"", type, status);
	}

	/**
	 * Checks the entries (or the whole file) against the preserved data, marks the rows and opens
	 * the analyser for the first unpreserved entry, or the first checked one.
	 */
	private void checkPreserved() {
		try {
			List<ChecksumRequest> requests = new ArrayList<>();
			if (diskImage != null) {
				// Keys are the entry indices, and entries that are not candidates get no request
				// and so no status.
				for (int i = 0; i < diskImage.getDisk().getDiskFiles().size(); i++) {
					if (PreserveCheck.isFileCandidateForPreserveCheck(diskImage, i)) {
						requests.add(ChecksumRequest.builder().key(i).exactMatch(false).checksum(PreserveCheck.getCheckSumsAsString(diskImage.getFileData(i), false)).build());
					}
				}
			} else {
				// A plain file is checked whole, under key 0.
				requests.add(ChecksumRequest.builder().key(0).exactMatch(false).checksum(PreserveCheck.getCheckSumsAsString(FileUtils.readFileToByteArray(artifactFile.getPath()), false)).build());
			}
			// With nothing to check, the rows and the analyser are left untouched.
			if (requests.isEmpty()) {
				return;
			}
			// Results are stored by their key; listDirectory then adds the status to each row.
			SearchService.getInstance().checkIfPreserved(requests).forEach(response -> checksumResponses.put(response.getKey(), response));
			listDirectory();
			// False sorts before true, so unpreserved results come first and the lowest key breaks
			// ties; for 0 preserved, 2 and 5 unpreserved, entry 2 is chosen.
			checksumResponses.values().stream()
					.min(Comparator.comparing((ChecksumResponse response) -> Boolean.TRUE.equals(response.getPreserved())).thenComparing(ChecksumResponse::getKey))
					.ifPresent(response -> {
						items.getSelectionModel().clearAndSelect(response.getKey());
						// Later, so a new window is shown before the analyser placed beside it.
						Platform.runLater(() -> openAnalyzer(response.getKey()));
					});
		} catch (Exception e) {
			FlashNotificationSupport.flashNotificationTextError("Unable to check the 3L41N3 status");
		}
	}

	private void openAnalyzer(int key) {
		try {
			ChecksumResponse response = checksumResponses.get(key);
			if (response == null) {
				return;
			}
			closeAnalyzer();
			// An image is passed as the DiskImage, and a plain file as its bytes, read fresh from
			// disk.
			Object payload = diskImage != null ? diskImage : FileUtils.readFileToByteArray(artifactFile.getPath());
			analyzer = GuiUtils2.showDialog(DialogProperties.newBuilder("imageanalyzer-showinfo-view.fxml")
					.title("3L41N3 " + items.getItems().get(key))
					.params(payload, response)
					.build());
			// Placed to the right of this viewer's window at the same height. An embedded viewer
			// has no stage, so the dialog keeps its own placement.
			Optional.ofNullable(getStage()).ifPresent(stage -> {
				analyzer.getStage().setX(stage.getX() + stage.getWidth());
				analyzer.getStage().setY(stage.getY());
			});
		} catch (IOException e) {
			FlashNotificationSupport.flashNotificationTextError("Unable to read " + artifactFile.getPath().getName());
		}
	}

	private Integer selectedEntry() {
		int index = items.getSelectionModel().getSelectedIndex();
		// Null for a plain file or with no selection, and the run and edit calls receive that as
		// no entry.
		return diskImage == null || index < 0 ? null : index;
	}

	/**
	 * Cases are tested in order and the first match wins. The left-arrow and N/P/R cases apply
	 * only in preserver mode; outside it those keys do nothing.
	 */
	private void handle(KeyOrEnterEvent event) {
		if (artifactFile == null) {
			return;
		}
		Integer entry = selectedEntry();
		if (event.isRightClickEvent()) {
			// Rebuilt on each right click, so the items reflect the selection at that moment.
			items.setContextMenu(buildContextMenu());
		} else if (event.isKeyShiftYUJKELvent()) {
			MainTreeUtil.executeOnUltimateOrEmulator(artifactFile, entry, event);
		} else if (preserverMode && event.isKeyLeftEvent()) {
			MessagingService.getInstance().publish("request_focus", "preserverbulk");
		} else if (preserverMode && (event.isKeyOf("N") || event.isKeyOf("P") || event.isKeyOf("R"))) {
			// N opens the next item, P marks it preserved and R rejects it (PreserversAreaItemController).
			OPEN_STATE state = event.isKeyOf("N") ? OPEN_STATE.NEXT : event.isKeyOf("P") ? OPEN_STATE.PRESERVED : OPEN_STATE.NON_PRESERVED;
			MessagingService.getInstance().publish("next_preserver_item", new OpenNextPreserverFileEvent(state));
		} else if (event.isDoubleClickEvent() || event.isKeyEnterEvent()) {
			if (preserverMode) {
				// With no selection the analyser opens for row 0, and openAnalyzer does nothing
				// when that row has no result.
				openAnalyzer(Math.max(0, items.getSelectionModel().getSelectedIndex()));
			} else {
				// Runs the file, or the selected entry when there is one, on an emulator or
				// Ultimate.
				ExecuteFileService.getInstance().executeOnEmulatorOrUltimate(artifactFile, entry, false, true);
			}
		}
	}

	private ContextMenu buildContextMenu() {
		// These values are captured when the menu is built, so the actions use the selection at
		// the right click rather than a later one.
		List<Integer> selected = new ArrayList<>(items.getSelectionModel().getSelectedIndices());
		Integer entry = selectedEntry();
		int count = items.getItems().size();
		// The selected row, or 0 with none, used by the analyser item.
		int index = Math.max(0, items.getSelectionModel().getSelectedIndex());
		// readable needs an image and a selection; editEntry needs editable plus a selected entry.
		Supplier<Boolean> readable = () -> diskImage != null && !selected.isEmpty();
		// T64 images are read only, and only files marked modifiable (Created Disks) are changed.
		Supplier<Boolean> editable = () -> diskImage != null && diskImage.getDiskImageType() != DiskImageType.T64 && artifactFile.isModifieable();
		Supplier<Boolean> editEntry = () -> editable.get() && entry != null;

		ContextMenuBuilder builder = ContextMenuBuilder.newBuilder();
		MainTreeUtil.attachUltimateMenuForFileAndPosition(builder, artifactFile, entry, null);
		// Paste and Insert File use the selected entry's position, or count (after the last row)
		// when none is selected. Move Up and Move Down are offered only when a neighbour exists,
		// and keep the moved entry selected at its new position.
		builder.addSeparator()
				.addMenuItem("/3L41N3 Analyze", () -> preserverMode && checksumResponses.containsKey(index), evt -> openAnalyzer(index))
				.addMenuItem("/Copy", readable, evt -> copy(selected, false))
				.addMenuItem("/Cut", () -> readable.get() && editable.get(), evt -> copy(selected, true))
				.addMenuItem("/Paste", () -> editable.get() && CopyPasteRegistry.hasFilesToBePasted(), evt -> paste(entry == null ? count : entry))
				.addMenuItem("/Rip/To New D64...", readable, evt -> rip(selected, true))
				.addMenuItem("/Rip/To PRG...", readable, evt -> rip(selected, false))
				.addMenuItem("/Edit/Disk Name...", editable, evt -> askName("Disk name", diskImage.getBam().getDiskName(),
						name -> edit(() -> D64Converter.changeDiskName(diskImage, name.toUpperCase(), diskImage.getBam().getDiskId()), entry)))
				.addMenuItem("/Edit/Entry Name...", editEntry, evt -> askName("Entry name", diskImage.getCbmFile(entry).getName(),
						name -> edit(() -> {
							D64Converter.changeName(diskImage, entry, Support.convertToDirIntArray(name.toUpperCase()));
							return diskImage;
						}, entry)))
				.addMenuItem("/Edit/Size in Blocks...", editEntry, evt -> askName("Size in blocks", String.valueOf(diskImage.getCbmFile(entry).getSizeInBlocks()),
						size -> edit(() -> D64Converter.setFileSize(diskImage, entry, Integer.parseInt(size.trim())), entry)));
		// Adds one File Type item per FileType constant, each rewriting the selected entry's type.
		Arrays.stream(FileType.values()).forEach(type -> builder.addMenuItem("/Edit/File Type/" + type.name(), editEntry,
				evt -> edit(() -> D64Converter.changeFileType(diskImage, diskImage.getCbmFile(entry), type), entry)));
		// Append selects position count, the first row after the old listing. Delete asks for
		// confirmation and changes the disk only on CONFIRM.
		builder.addMenuItem("/Edit/Lock/On", editEntry, evt -> edit(() -> D64Converter.toggleLock(diskImage, diskImage.getCbmFile(entry), true), entry))
				.addMenuItem("/Edit/Lock/Off", editEntry, evt -> edit(() -> D64Converter.toggleLock(diskImage, diskImage.getCbmFile(entry), false), entry))
				.addMenuItem("/Edit/Closed/On", editEntry, evt -> edit(() -> D64Converter.toggleClosed(diskImage, diskImage.getCbmFile(entry), true), entry))
				.addMenuItem("/Edit/Closed/Off", editEntry, evt -> edit(() -> D64Converter.toggleClosed(diskImage, diskImage.getCbmFile(entry), false), entry))
				.addMenuItem("/Edit/Move Up", () -> editEntry.get() && entry > 0,
						evt -> edit(() -> D64Converter.movePrgs(diskImage, entryAndData(entry), entry - 1).getLeft(), entry - 1))
				.addMenuItem("/Edit/Move Down", () -> editEntry.get() && entry < count - 1,
						evt -> edit(() -> D64Converter.movePrgs(diskImage, entryAndData(entry), entry + 1).getLeft(), entry + 1))
				.addMenuItem("/Edit/Insert File...", editable, evt -> chooseFile(file -> edit(() -> D64Converter.insertCbmFile(diskImage, toEntry(file), entry == null ? count : entry), entry)))
				.addMenuItem("/Edit/Append File...", editable, evt -> chooseFile(file -> edit(() -> D64Converter.appendCbmFileToExistingDiskImage(diskImage, toEntry(file)), count)))
				.addMenuItem("/Edit/Delete", () -> readable.get() && editable.get(), evt -> GenericMessageDialogController
						.withConfirmProps("Delete entries", "Are you sure?", owner())
						.withErrorImage()
						.withCallback(ctrl -> {
							if (ctrl.getSelectedAction() == GenericMessageDialogController.ButtonType.CONFIRM) {
								edit(() -> delete(selected), entry);
							}
						})
						.show())
				.addMenuItem("/Dir-Art/Save as Dir-Art...", readable, evt -> askName("Dir-art name", "",
						name -> DirartService.getInstance().addDirart(name, selected.stream().map(i -> diskImage.getCbmFile(i).getNameAsBytes()).collect(Collectors.toList()))));
		// Each saved dir-art gets an Insert item, offered only for editable images, and a Delete
		// item that removes the saved dir-art, not any disk entries.
		for (DirArt dirArt : DirartService.getInstance().getDirarts()) {
			builder.addMenuItem("/Dir-Art/Insert/" + dirArt.getName(), editable, evt -> edit(() -> insertDirart(dirArt, entry == null ? count : entry), entry))
					.addMenuItem("/Dir-Art/Delete/" + dirArt.getName(), evt -> DirartService.getInstance().deleteDirart(dirArt.getId()));
		}
		return builder.build();
	}

	private Stage owner() {
		// Dialogs are owned by this viewer's window, or by the primary stage when the viewer is
		// embedded.
		return getStage() != null ? getStage() : Support.getPrimaryStage();
	}

	/**
	 * Applies a change, writes the changed image to the file and lists it again with select chosen.
	 * False when the change failed (an error dialog is shown).
	 */
	private boolean edit(ReturningTask<DiskImage> change, Integer select) {
		try {
			// Saving comes first and the image is then reopened from the file, so after success
			// diskImage and the rows show what was written.
			D64Converter.saveDisk(change.execute(), artifactFile.getPath());
			diskImage = ExtDroidUtils.openDiskImage(artifactFile.getPath());
			listDirectory();
			// The selection is clamped to the last row: select 7 with 5 rows selects row 4.
			if (select != null && !items.getItems().isEmpty()) {
				items.getSelectionModel().clearAndSelect(Math.min(select, items.getItems().size() - 1));
			}
			return true;
		} catch (Exception e) {
			GenericMessageDialogController.withErrorProps("Ooops...", "Unable to change the disk: " + e.getMessage(), owner()).show();
			return false;
		}
	}

	private void askName(String label, String defaultName, Consumer<String> onOk) {
		GenericControllerResponseCallback<ChooseNameController> callback = ctrl -> {
			// Cancelling, or entering a blank name, skips onOk.
			if (!ctrl.isCancelled() && StringUtils.isNotBlank(ctrl.getFolderName())) {
				onOk.accept(ctrl.getFolderName());
			}
		};
		GuiUtils2.showDialog(DialogProperties.newBuilder("choose-name.fxml")
				.title(label)
				.params(label, defaultName)
				.owner(owner())
				.skipCallbackOnWindowClose(true)
				.onCloseCallback(callback)
				.build());
	}

	private void chooseFile(Consumer<File> onChosen) {
		// A null result, when no file is chosen, skips onChosen.
		Optional.ofNullable(GuiUtils2.fileChooser(owner(), "Choose file", "fileviewerinsertdir",
				new FileChooser.ExtensionFilter("PRG", "*.prg", "*.PRG"), new FileChooser.ExtensionFilter("All", "*.*"))).ifPresent(onChosen);
	}

	/**
	 * The entry together with its data, in the pair form that movePrgs takes.
	 */
	private Pair<CbmFile, byte[]> entryAndData(int position) throws Exception {
		return Pair.of(diskImage.getCbmFile(position), diskImage.getFileData(position));
	}

	/**
	 * An entry from a file: the name from the base name (underscores as spaces), the type from the
	 * extension when it names one, PRG otherwise.
	 */
	private static Pair<CbmFile, byte[]> toEntry(File file) throws IOException {
		byte[] data = FileUtils.readFileToByteArray(file);
		String name = Utility.cbmFileName(FilenameUtils.getBaseName(file.getName()).replace('_', ' '), 16);
		CbmFile cbmFile = new CbmFile(data, 0);
		cbmFile.setName(name);
		cbmFile.setNameAsBytes(Support.convertToDirIntArray(name));
		// The type comes from the extension: game.prg gives PRG, and an extension that matches no
		// FileType name, or no extension at all, gives PRG.
		cbmFile.setFileType(Arrays.stream(FileType.values())
				.filter(type -> type.name().equalsIgnoreCase(FilenameUtils.getExtension(file.getName())))
				.findFirst().orElse(FileType.PRG));
		return Pair.of(cbmFile, data);
	}

	private DiskImage delete(List<Integer> positions) {
		DiskImage image = diskImage;
		// Sorted in a copy, so the caller's list keeps its order. Deleting from the highest
		// position down keeps the positions still to delete valid, e.g. for 2 and 5, entry 5 goes
		// first.
		List<Integer> descending = new ArrayList<>(positions);
		descending.sort(Collections.reverseOrder());
		for (Integer position : descending) {
			image = D64Converter.deletePrg(image, position);
		}
		return image;
	}

	private DiskImage insertDirart(DirArt dirArt, int position) {
		DiskImage image = diskImage;
		for (byte[] row : dirArt.getRows()) {
			CbmFile cbmFile = new CbmFile();
			cbmFile.setNameAsBytes(row);
			cbmFile.setFileType(FileType.DEL);
			// position++ puts each row after the previous one, so the dir-art keeps its row order;
			// each row becomes a DEL entry with no data.
			image = D64Converter.insertCbmFile(image, Pair.of(cbmFile, new byte[] {}), position++);
		}
		return image;
	}

	/**
	 * Copies the selected entries as files (named after the entries, typed by extension) into the
	 * registry. Cut also deletes them from the disk.
	 */
	private void copy(List<Integer> selected, boolean cut) {
		try {
			File folder = new File(PathService.getInstance().getTmpFolder(), "copypaste");
			// The old copy folder is removed first, so it holds only this copy's files.
			FileUtils.deleteQuietly(folder);
			List<File> files = new ArrayList<>();
			for (Integer position : selected) {
				CbmFile cbmFile = diskImage.getCbmFile(position);
				// Each file gets its own numbered subfolder, so two entries with the same name
				// become copypaste/0/NAME.prg and copypaste/1/NAME.prg without overwriting each
				// other.
				File target = new File(folder, files.size() + "/" + Support.formatToProperFilename(cbmFile.getName()) + "." + cbmFile.getFileType().name().toLowerCase());
				FileUtils.writeByteArrayToFile(target, diskImage.getFileData(position));
				files.add(target);
			}
			CopyPasteRegistry.add(files, cut, null);
			if (cut) {
				// Cut deletes only after the files are registered, then selects the position where
				// the first cut entry was.
				edit(() -> delete(selected), selected.get(0));
			}
		} catch (Exception e) {
			GenericMessageDialogController.withErrorProps("Ooops...", "Unable to copy: " + e.getMessage(), owner()).show();
		}
	}

	/**
	 * Inserts the registry's files at position. Cut files are moved, so they are deleted after a
	 * successful paste.
	 */
	private void paste(int position) {
		Triple<List<File>, Boolean, ?> filesAndCut = CopyPasteRegistry.get();
		// All files go into one edit at consecutive positions from position, so they keep the
		// registry's order and a single save covers them.
		boolean pasted = edit(() -> {
			DiskImage image = diskImage;
			int at = position;
			for (File file : filesAndCut.getLeft()) {
				image = D64Converter.insertCbmFile(image, toEntry(file), at++);
			}
			return image;
		}, position);
		// A cut entry lives only in its file until it is pasted, so a failed paste keeps the file.
		if (pasted && filesAndCut.getMiddle()) {
			filesAndCut.getLeft().forEach(FileUtils::deleteQuietly);
		}
	}

	private void rip(List<Integer> selected, boolean isD64) {
		// The rip dialog receives the open image, the selected positions and the target kind.
		GuiUtils2.showDialog(DialogProperties.newBuilder(isD64 ? "riptonewd64-view.fxml" : "riptoprg-view.fxml")
				.title(isD64 ? "Rip to new D64" : "Rip to PRG")
				.params(diskImage, selected, Boolean.valueOf(isD64))
				.owner(owner())
				.build());
	}

	/**
	 * "fileviewer" focuses the first row: an embedded viewer when it is part of the active layout,
	 * a window when it is in preserver mode (the bulk tool's right arrow).
	 */
	@Message(type = "request_focus", fxThread = true)
	public void requestMessageFocus(String pane) {
		// A window answers only in preserver mode. An embedded viewer answers only when the active
		// tab's layout contains it, and never when there is no active tab.
		boolean mine = getStage() != null ? preserverMode
				: Optional.ofNullable(TentacleLayoutManager.getInstance().getActiveTab()).map(tab -> tab.isPartOfActiveLayout(this)).orElse(false);
		// Requests are ignored while the list is empty, so clearAndSelect(0) always has a row to
		// select.
		if ("fileviewer".equals(pane) && mine && !items.getItems().isEmpty()) {
			Optional.ofNullable(getStage()).ifPresent(stage -> stage.requestFocus());
			items.requestFocus();
			items.getSelectionModel().clearAndSelect(0);
		}
	}

	/**
	 * Opens the link held in toSiteContainer through the main application's host services;
	 * GlobalRepoService must hold the Application under the key mainApp.
	 */
	@FXML
	public void toSource() {
		((Application) GlobalRepoService.getInstance().get("mainApp")).getHostServices().showDocument(toSiteContainer.getPayload());
	}

	/**
	 * Nothing to do when the tab becomes active or inactive.
	 */
	@Override
	public void activate(String activeViewId) {
	}

	@Override
	public void inactive(String activeViewId) {
	}

	/**
	 * The list runs down to the tab's bottom; THREE panes keep room for the spacer above the bare
	 * view. A window stretches the list through its anchors instead.
	 */
	@Override
	public void resize(String activeViewId) {
		if (getStage() != null) {
			return;
		}
		// Uses the top anchor when it is set, otherwise the current layout Y.
		double top = Optional.ofNullable(AnchorPane.getTopAnchor(items)).orElse(items.getLayoutY());
		// With a tab height of 600 and a top of 40, THREE gives 480 and TWO gives 540; the list
		// never gets shorter than 100.
		double height = GlobalRepoService.getInstance().getParentTabPane().getHeight() - top - (fileviewType == FILEVIEWTYPE.THREE ? 80 : 20);
		items.setPrefHeight(Math.max(100, height));
	}

}
