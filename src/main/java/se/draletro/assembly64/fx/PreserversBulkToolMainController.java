/*
 * JavaFX controller for a bulk preservation check over a folder of Commodore files. _prepareFiles
 * walks the chosen folder and fills the source table with disk images and large enough plain
 * files. _startScanning then computes checksums per file, or per directory entry for images, and
 * asks SearchService which are preserved. Files with any unpreserved checksum go to the findings
 * table, and a directory-style text report is built in noteBuilder. The findings can then be
 * saved, uploaded or written out as a note. _prepareFiles must run before _startScanning and
 * _createNoteFile, because it sets bulkBaseFolder; the heavy work runs through ExecutorUtil and
 * every table change goes back through Platform.runLater.
 */
package se.draletro.assembly64.fx;

import droid64.d64.CbmFile;
import droid64.d64.DiskImage;
import droid64.db.DiskFile;

import droidext.ExtDroidUtils;
import droidext.StringConsoleStream;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.CancelableTask;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.NonReturningTask;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.preserve.ChecksumRequest;
import se.draletro.assembly64.model.preserve.ChecksumResponse;
import se.draletro.assembly64.model.tree.ArtifactFile;
import se.draletro.assembly64.service.ExecuteFileService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.SearchService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;
import se.draletro.assembly64.util.PreserveCheck;

/**
 * Button visibility marks the current step: only Prepare at start, then Scan and Clear once files
 * are found, and Save, Upload and Note after a scan.
 */
public class PreserversBulkToolMainController extends BaseGuiController {
    /**
     * Both constants only format the columns of the note listing built in _startScanning.
     */
    public static final String DOUBLEQUOTE = "\"";
    public static final String DOUBLESPACE = "  ";
    private static final String NEWLINE = "\n";
    private static final Logger logger = LoggerFactory.getLogger(PreserversBulkToolMainController.class);
    /**
     * Backs the source table and holds the files found by _prepareFiles; background tasks change
     * it only through Platform.runLater.
     */
    final ObservableList<File> sourceData = FXCollections.observableArrayList();
    /**
     * Backs the findings table; _startScanning adds files with at least one unpreserved checksum,
     * and "Exclude file" removes them again.
     */
    final ObservableList<File> targetData = FXCollections.observableArrayList();
    @FXML
    private TableView<File> sourceFiles;
    @FXML
    private TableView<File> targetFiles;
    @FXML
    private TableColumn<File, String> sourceName;
    @FXML
    private TableColumn<File, String> targetName;
    @FXML
    private Button saveButton;
    @FXML
    private Button preserveButton;
    @FXML
    private Button createNoteButton;
    @FXML
    private Button prepareFilesButton;
    @FXML
    private Button scanFilesButton;
    @FXML
    private Button clearButton;
    private SearchService searchService;
    private UserService userService;
    private ExecuteFileService executeFileService;
    /**
     * Replaced by a new builder at each _startScanning, so a note written by _createNoteFile holds
     * only the last scan's listing.
     */
    private StringBuilder noteBuilder;
    /**
     * Folder picked in _prepareFiles; it is used as the path shown in the progress dialogs and as
     * the folder the note file is written to.
     */
    private File bulkBaseFolder;
    /**
     * Preview opened for the current selection; it is closed before the next one opens, so at most
     * one preview from this screen stays open.
     */
    private FileViewerController currentFileViewerController;
    /**
     * Table and file that were selected when left/right handed focus to the viewer;
     * requestMessageFocus uses them to restore the selection.
     */
    private Pair<TableView, File> position;

    /**
     * Matching is case-insensitive because the name is lowercased first, e.g. "GAME.D64" gives
     * "d64". endsWithAny also accepts longer extensions ending in one of the listed strings. The
     * isFile check drops directories whose names happen to match.
     */
    private static boolean isRegularFile(final Path path) {
        final String extension = FilenameUtils.getExtension(path.toFile().getName().toLowerCase());
        return StringUtils.endsWithAny(extension, "d64", "prg", "tap", "t64", "d71", "d81") && path.toFile().isFile();
    }

    public void init() {
        MessagingService.getInstance().register(this);
        searchService = SearchService.getInstance();
        executeFileService = ExecuteFileService.getInstance();
        userService = UserService.getInstance();
        this.sourceName.setCellValueFactory(new PropertyValueFactory<>("name"));
        this.targetName.setCellValueFactory(new PropertyValueFactory<>("name"));
        this.sourceFiles.setPlaceholder(new Label(""));
        this.targetFiles.setPlaceholder(new Label(""));
        this.saveButton.setVisible(false);
        this.preserveButton.setVisible(false);
        this.createNoteButton.setVisible(false);
        this.scanFilesButton.setVisible(false);
        this.prepareFilesButton.setVisible(true);
        this.clearButton.setVisible(false);
        this.sourceFiles.setItems(sourceData);
        this.targetFiles.setItems(targetData);
        // Key release is used rather than key press, so by the time the handler runs the table has
        // already moved its selection for arrow keys.
        this.sourceFiles.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> handleEvent(KeyOrEnterEvent.of(event), sourceFiles));
        this.sourceFiles.addEventHandler(KeyEvent.KEY_RELEASED, event -> handleEvent(KeyOrEnterEvent.of(event), sourceFiles));
        this.targetFiles.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> handleEvent(KeyOrEnterEvent.of(event), targetFiles));
        this.targetFiles.addEventHandler(KeyEvent.KEY_RELEASED, event -> handleEvent(KeyOrEnterEvent.of(event), targetFiles));
    }

    /**
     * Overwrites assembly64_log.txt in bulkBaseFolder with the current note text and offers to
     * open it in a file-view dialog. Any failure, including one raised while writing, ends in an
     * error dialog showing the exception message.
     */
    public void _createNoteFile() {
        try {
            final String noteFilePath = bulkBaseFolder.getAbsolutePath() + "/assembly64_log.txt";
            FileUtils.writeStringToFile(new File(noteFilePath), noteBuilder.toString());
            final GenericMessageDialogController controller = GenericMessageDialogController
                    .withConfirmPropsTextArea("Notefile was created", "Created file at " + noteFilePath + "\nDo you want me to open the file?");
            controller.showAndWait();
            final GenericMessageDialogController.ButtonType selectedAction = controller.getSelectedAction();
            // The viewer opens only on CONFIRM; any other choice just closes the dialog.
            if (selectedAction == GenericMessageDialogController.ButtonType.CONFIRM) {
                GuiUtils2.showDialog(DialogProperties.newBuilder()
                        .fxml("view-file-from-disk.fxml")
                        .title("3L41N3 note")
                        .owner(NullWindowOwner.of())
                        .constructorArgs(new File(noteFilePath), "")
                        .build());
            }
        } catch (final Exception e) {
            GenericMessageDialogController.withErrorProps("Oops", e.getMessage()).show();
        }
    }

    /**
     * Right click builds a new context menu and sets it on the clicked table. Its actions read the
     * selection when an item is chosen, not when the menu was built. Plain clicks, Enter and
     * up/down open a preview. Left/right hands focus to the viewer, and "M" starts the emulator.
     */
    private void handleEvent(final KeyOrEnterEvent event, final TableView<File> table) {
        if (event.isRightClickEvent()) {
            table.setContextMenu(ContextMenuBuilder.newBuilder()
                    .addMenuItem("Upload Finding", action -> {
                        try {
                            final File selectedItem = table.getSelectionModel().getSelectedItem();
                            // The whole file is read into memory and uploaded under its own name.
                            userService.preserve(Files.readAllBytes(selectedItem.toPath()), selectedItem.getName());
                            GenericMessageDialogController.withInfoProps("Yay!", "Upload finished").show();
                        } catch (final Exception e) {
                            GenericMessageDialogController.withErrorProps("Ooops...", "Something went wrong:" + e.getMessage()).show();
                        }
                    })
                    .addMenuItem("Save finding", action -> {
                        try {
                            final File saveDir = GuiUtils2.dirChooser(getStage(), "Select destination");
                            if (saveDir != null) {
                                final File selectedItem = table.getSelectionModel().getSelectedItem();
                                // The true flag keeps the file's last-modified date on the copy.
                                FileUtils.copyFileToDirectory(selectedItem, saveDir, true);
                                GenericMessageDialogController.withInfoProps("File was stored in directory", saveDir.getAbsolutePath()).show();
                            }
                        } catch (final Exception e) {
                            GenericMessageDialogController.withErrorProps("Ooops...", "Something went wrong:" + e.getMessage(), getStage()).show();
                        }
                    })
                    .addMenuItem("Exclude file", action -> {
                        // Acts on the findings table's selection and list, whichever table the
                        // menu was opened on.
                        targetData.remove(targetFiles.getSelectionModel().getSelectedItem());
                        FlashNotificationSupport.flashNotificationTextShortInfo("Finding was excluded");
                    })
                    .addMenuItem("Mount and open in Vice", action -> {
                        final File selectedItem = table.getSelectionModel().getSelectedItem();
                        executeFileService.executeOnEmulator(selectedItem);
                    })
                    .addMenuItem("Open with 3L41N3", action -> FileViewerController.viewImage(FileViewerProps.newBuilder()
                            .artifactFile(ArtifactFile.toArtifactFile(table.getSelectionModel().getSelectedItem()))
                            .preserverMode(true)
                            .requestFocus()
                            .build()))
                    .build());
        } else if (event.isSingleClickEvent() || event.isDoubleClickEvent() || event.isKeyEnterEvent() || event.isKeyUpEvent() || event.isKeyDownEvent()) {
            // The previous preview is closed before a new one is opened; on the first selection
            // the field is still null.
            ExecutorUtil.executeSuperSilently(() -> currentFileViewerController.close());
            currentFileViewerController = FileViewerController.viewImage(FileViewerProps.newBuilder()
                    .artifactFile(ArtifactFile.toArtifactFile(table.getSelectionModel().getSelectedItem()))
                    .preserverMode()
                    .build());
            // After a 10 ms delay focus goes back to this stage, so arrow keys keep moving through
            // the table while the preview shows. Platform.runLater moves the focus call onto the
            // FX thread.
            ExecutorUtil.executeAsyncWithDelay(() -> Platform.runLater(() -> getStage().requestFocus()), 10);
        } else if (event.isKeyLeftEvent() || event.isKeyRightEvent()) {
            // Remember the selection so focus can be restored when the viewer hands it back
            position = Pair.of(table, table.getSelectionModel().getSelectedItem());
            // The viewer is expected to answer with a "request_focus" message for "preserverbulk",
            // which requestMessageFocus handles.
            MessagingService.getInstance().publish("request_focus", "fileviewer");
        } else if (event.isKeyOf("M")) {
            // Unlike the menu item, this passes false as the second argument to executeOnEmulator.
            executeFileService.executeOnEmulator(table.getSelectionModel().getSelectedItem(), false);
        }
    }

    /**
     * Called through MessagingService for "request_focus" messages and reacts only to the pane
     * name "preserverbulk". It refocuses the stage and reselects the remembered row, if a position
     * was stored.
     */
    @Message(type = "request_focus")
    public void requestMessageFocus(final String pane) {
        if (pane.equals("preserverbulk")) {
            Platform.runLater(() -> {
                getStage().requestFocus();
                Optional.ofNullable(position).ifPresent(item -> item.getLeft().getSelectionModel().select(item.getRight()));
            });
        }
    }

    /**
     * Uploads every finding on a background thread, with the progress total set to the number of
     * findings. Cancellation is checked only after a successful upload, so after a failure the
     * loop goes on to the next file. progressDone runs once the loop ends or breaks.
     */
    public void _preserve() {
        final CancelableTask cancelTask = CancelableTask.ofIsolatedTask();
        final ProgressDBController controller = GuiUtils2.<ProgressDBController>showDialog(DialogProperties.newBuilder(
                        "progressbar-db-update-view.fxml")
                .title("Progress")
                .params(targetFiles.getItems().size(), cancelTask, null, "Copy was finished")
                .build());
        // The "downloaded" button of the shared progress dialog has no use for uploads and is
        // hidden.
        controller.setHideDownloadedButton(true);
        final NonReturningTask task = () -> {
            for (final File f : targetFiles.getItems()) {
                try {
                    userService.preserve(Files.readAllBytes(f.toPath()), f.getName());
                    controller.increaseProgress();
                    controller.setProgressLabel("Uploaded " + f.getName());
                    if (cancelTask.isCancelled()) {
                        break;
                    }

                } catch (final Exception e) {
                    controller.log("Unable to upload " + f.getAbsolutePath());
                }
            }
            controller.progressDone();
        };
        ExecutorUtil.executeAsync(task);
    }

    /**
     * Returns to the starting step: both lists are emptied, only Prepare stays visible among the
     * buttons it touches, and the headers lose their counts.
     */
    public void _clear() {
        this.sourceData.clear();
        this.targetData.clear();
        this.prepareFilesButton.setVisible(true);
        this.scanFilesButton.setVisible(false);
        this.clearButton.setVisible(false);
        resetLabels();
    }

    private void resetLabels() {
        sourceName.setText("Sourcefiles");
        targetName.setText("Findings");
    }

    /**
     * Copies every finding into a chosen folder on a background thread; a null chooser result
     * means the user cancelled, and nothing happens.
     */
    public void _save() {
        final File targetDir = GuiUtils2.dirChooser(getStage(), "Choose where to save the found files");
        if (targetDir == null) {
            return;
        }
        final CancelableTask cancelTask = CancelableTask.ofIsolatedTask();
        final ProgressDBController controller = GuiUtils2.<ProgressDBController>showDialog(DialogProperties.newBuilder(
                        "progressbar-db-update-view.fxml")
                .title("Progress")
                .params(targetFiles.getItems().size(), cancelTask, targetDir.getPath(), "Copy was finished")
                .build());
        final NonReturningTask task = () -> {
            for (final File f : targetFiles.getItems()) {
                // Progress goes up before the copy, so failed files still count toward the total.
                controller.increaseProgress();
                try {
                    FileUtils.copyFileToDirectory(f, targetDir);
                    if (cancelTask.isCancelled()) {
                        break;
                    }

                } catch (final Exception e) {
                    controller.log("Unable to copy file " + f.getAbsolutePath());
                }
            }
            controller.progressDone();
        };
        ExecutorUtil.executeAsync(task);
    }

    /**
     * Runs in two phases on a background thread. Phase one builds one request list per source
     * file. Phase two sends each list to SearchService, adds files with any unpreserved answer to
     * the findings, and appends a directory listing to the note. Each phase adds one progress step
     * per file.
     */
    public void _startScanning() {
        this.noteBuilder = new StringBuilder();
        this.saveButton.setVisible(false);
        this.createNoteButton.setVisible(false);
        this.preserveButton.setVisible(false);
        this.targetData.clear();
        this.scanFilesButton.setVisible(false);
        this.prepareFilesButton.setVisible(false);
        final CancelableTask cancelTask = CancelableTask.ofIsolatedTask();
        // Two progress steps per file: collecting checksums and checking them
        final ProgressDBController controller = GuiUtils2.<ProgressDBController>showDialog(DialogProperties.newBuilder(
                        "progressbar-db-update-view.fxml")
                .title("Progress")
                .params((sourceFiles.getItems().size() * 2), cancelTask, bulkBaseFolder.getPath(), "Execution was finished!")
                .build());
        controller.setHideDownloadedButton(true);
        final NonReturningTask task = () -> {
            final List<Pair<File, List<ChecksumRequest>>> checksumRequests = new ArrayList<>();
            try {
                controller.setProgressLabel("Parsing directory for files");
                for (final File sourceFile : sourceData) {
                    if (!PreserveCheck.isImagesContainer(sourceFile.getName())) {
                        // A failed read leaves the empty array, so the length check below skips
                        // the file and no request is made.
                        byte[] content = new byte[0];
                        try {
                            content = Files.readAllBytes(sourceFile.toPath());
                        } catch (final Exception e) {
                            controller.log("Unable to read file " + sourceFile.getAbsolutePath());
                        }
                        // Files of 8 bytes or fewer get no request and are never checked.
                        if (content.length > 8) {
                            final String containerChecksums = PreserveCheck.getCheckSumsAsString(content, false);
                            final List<ChecksumRequest> containerChecksumRequest = new ArrayList<>();
                            // One request covers the whole file under key 0, which makes it a
                            // single answer for that file.
                            containerChecksumRequest.add(
                                    ChecksumRequest.builder()
                                            .exactMatch(false)
                                            .key(0)
                                            .checksum(containerChecksums)
                                            .build());
                            checksumRequests.add(Pair.of(sourceFile, containerChecksumRequest));
                        }
                    } else {
                        try {
                            final StringConsoleStream errorStream = new StringConsoleStream();
                            // The directory and BAM are read before entries are accessed by index
                            // below.
                            final DiskImage diskImage = DiskImage.getDiskImage(sourceFile, errorStream);
                            diskImage.readDirectory();
                            diskImage.readBAM();
                            final List<ChecksumRequest> tmp = new ArrayList<>();
                            for (int i = 0; i < diskImage.getDisk().getDiskFiles().size(); i++) {
                                final DiskFile diskFile = diskImage.getDisk().getDiskFiles().get(i);
                                // Only entries that pass the candidate check and are non-empty get
                                // a request. The entry index i becomes the request key, so answers
                                // can be matched back to directory positions in phase two.
                                if (PreserveCheck.isFileCandidateForPreserveCheck(diskImage, i)) {
                                    try {
                                        if (diskFile.getSize() > 0) {
                                            final String checksums = PreserveCheck.getCheckSumsAsString(diskImage.getFileData(i), false);
                                            if (checksums.length() > 0) {
                                                tmp.add(ChecksumRequest.builder()
                                                        .key(i)
                                                        .exactMatch(false)
                                                        .checksum(checksums)
                                                        .build());
                                            }
                                        }
                                    } catch (final Exception e) {
                                        // A failure in one entry is only logged, and the remaining
                                        // entries are still checked.
                                        logger.error("Unable to read {}, {}", diskFile.getName(), e.getMessage());
                                    }
                                }
                            }
                            // An image with no candidate entries is still added with an empty
                            // list, so it goes through phase two and is listed in the note.
                            checksumRequests.add(Pair.of(sourceFile, tmp));
                        } catch (final Exception e) {
                            controller.log("Unable to read image " + sourceFile.getAbsolutePath());
                        }
                    }
                    // Counts once per source file, whatever the outcome of reading it.
                    controller.increaseProgress();
                    if (cancelTask.isCancelled()) {
                        break;
                    }
                }
            } catch (final Exception e) {
                // Read failures are caught per file; any other failure ends the whole task here
                // and progressDone is never reached.
                throw new RuntimeException(e);
            }
            // Phase two: the check call, the findings update and the note listing for one file
            // share a try block, so a failure anywhere in it logs the file and moves on to the
            // next one.
            for (final Pair<File, List<ChecksumRequest>> entry : checksumRequests) {
                try {
                    controller.setProgressLabel("Scanning " + entry.getLeft().getName());
                    final List<ChecksumResponse> checksumResponses = searchService.checkIfPreserved(entry.getRight());
                    // One unpreserved answer is enough to make the file a finding; an empty answer
                    // list never does.
                    final Optional<ChecksumResponse> atleastOneRequestNotPreserved = checksumResponses.stream()
                            .filter(item -> !item.getPreserved())
                            .findFirst();
                    if (atleastOneRequestNotPreserved.isPresent()) {
                        // The list backs the findings table, so it is changed on the FX thread,
                        // and the header count is updated in the same runnable.
                        Platform.runLater(() -> {
                            targetData.add(entry.getLeft());
                            targetName.setText("Findings (" + targetData.size() + ")");
                        });
                    }
                    controller.increaseProgress();
                    // A cancel stops the loop after the check but before this file's listing is
                    // written.
                    if (cancelTask.isCancelled()) {
                        break;
                    }
                    // The listing reopens the file as a disk image for every entry, including
                    // plain files that were checked as a whole.
                    final StringConsoleStream errorStream = new StringConsoleStream();
                    final DiskImage diskImage = DiskImage.getDiskImage(entry.getLeft(), errorStream);
                    diskImage.readDirectory();
                    diskImage.readBAM();
                    // The header and dash lines set the fixed column widths that the padding below
                    // follows.
                    noteBuilder.append("Listing disk image: " + entry.getLeft().getName()).append(NEWLINE);
                    noteBuilder.append("Blocks         Name          Type    3L41N3 Status").append(NEWLINE);
                    noteBuilder.append("------  ------------------  -----  ---------------").append(NEWLINE);
                    int blocks = 0;
                    int fileCtr = 0;
                    for (int i = 0; i < diskImage.getDisk().getDiskFiles().size(); i++) {
                        final DiskFile diskFile = diskImage.getDisk().getDiskFiles().get(i);
                        final CbmFile f = diskImage.getCbmFile(i);
                        // Totals cover every directory entry, not just the candidates that were
                        // checked.
                        blocks += f.getSizeInBlocks();
                        fileCtr++;
                        // Example: an entry of 12 blocks named GAME gives "    12", two spaces,
                        // then "GAME" padded to 16 characters inside quotes, two spaces, and the
                        // type padded to 5.
                        final String content = StringUtils.leftPad(String.valueOf(f.getSizeInBlocks()), 6);
                        noteBuilder.append(content)
                                .append(DOUBLESPACE)
                                .append(DOUBLEQUOTE)
                                .append(StringUtils.rightPad(f.getName(), 16))
                                .append(DOUBLEQUOTE)
                                .append(DOUBLESPACE)
                                .append(StringUtils.leftPad(ExtDroidUtils.getFileTypeString(diskFile.getFileType().type), 5));
                        final int fn = i;
                        // Answers are matched by comparing their key with the directory index that
                        // was used as the request key.
                        final Optional<ChecksumResponse> match = checksumResponses.stream().filter(item -> item.getKey().equals(fn)).findAny();
                        noteBuilder.append(DOUBLESPACE);
                        // Entries with no answer get no status text. Preserved entries get the
                        // text from ImageAnalyzerUtils, and unpreserved ones are marked "(*)".
                        if (match.isPresent()) {
                            if (match.get().getPreserved()) {
                                noteBuilder.append(StringUtils.leftPad(ImageAnalyzerUtils.getPreservationString(match.get()), 15));
                            } else {
                                noteBuilder.append(StringUtils.leftPad("(*)", 15));
                            }
                        }
                        noteBuilder.append(NEWLINE);
                    }
                    noteBuilder.append("------  ------------------  -----  ---------------").append(NEWLINE);
                    // The footer shows total blocks and the number of entries under the listing
                    // columns.
                    noteBuilder.append(StringUtils.leftPad(String.valueOf(blocks), 6));
                    noteBuilder.append(DOUBLESPACE);
                    noteBuilder.append(StringUtils.leftPad(String.valueOf(fileCtr) + " files", 18));
                    noteBuilder.append(NEWLINE);
                    noteBuilder.append(NEWLINE);
                } catch (final Exception e) {
                    controller.log("Unable to read image " + entry.getLeft().getAbsolutePath());
                }
            }

            // After both phases the scan and prepare buttons come back. The note button is shown
            // in every case, and save and upload only when there are findings.
            controller.progressDone();
            Platform.runLater(() -> {
                this.scanFilesButton.setVisible(true);
                this.prepareFilesButton.setVisible(true);
                this.targetFiles.setItems(targetData);
                if (targetData.size() > 0) {
                    this.createNoteButton.setVisible(true);
                    this.saveButton.setVisible(true);
                    this.preserveButton.setVisible(true);
                }
                this.createNoteButton.setVisible(true);
            });
        };
        ExecutorUtil.executeAsync(task);
    }

    /**
     * Walks the folder recursively and keeps the paths that isRegularFile accepts. The walk stream
     * is closed by try-with-resources. A failure while filtering shows an error dialog and returns
     * the list empty. A failure opening the walk is rethrown unchecked.
     */
    private List<Path> getFiles(final File file) {
        try {
            final List<Path> files = new ArrayList<>();
            try (final Stream<Path> paths = Files.walk(file.toPath())) {
                try {
                    files.addAll(paths.filter(PreserversBulkToolMainController::isRegularFile).collect(Collectors.toList()));
                } catch (final Exception e) {
                    GenericMessageDialogController.withErrorProps("Oops", e.getMessage()).show();
                }
            }
            return files;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The folder walk runs on the calling thread before the progress dialog opens. Its size is the
     * progress total, and a background task then sorts the paths. Plain files must be readable and
     * longer than 8 bytes; disk-image containers are added unread. "preservationbulkfolder" is
     * passed to the chooser unchanged.
     */
    public void _prepareFiles() {
        bulkBaseFolder = GuiUtils2.dirChooser(getStage(), "Open sourcefolder", "preservationbulkfolder");
        if (bulkBaseFolder != null) {
            final List<Path> files = getFiles(bulkBaseFolder);
            final CancelableTask cancelTask = CancelableTask.ofIsolatedTask();
            final ProgressDBController controller = GuiUtils2.<ProgressDBController>showDialog(DialogProperties.newBuilder(
                            "progressbar-db-update-view.fxml")
                    .title("Progress")
                    .params(files.size(), cancelTask, bulkBaseFolder.getPath(), "Execution was finished!")
                    .build());
            controller.setHideDownloadedButton(true);
            final NonReturningTask task = () -> {
                // Platform.runLater runs its runnables in the order they were posted, so this
                // clear always happens before the adds queued below.
                Platform.runLater(() -> {
                    this.sourceData.clear();
                    this.targetData.clear();
                });
                try {
                    controller.setProgressLabel("Parsing directory for files");
                    boolean foundFiles = false;
                    for (final Path item : files) {
                        final File targetFile = item.toFile();
                        // Each path is also printed to standard output.
                        System.out.println(targetFile.getAbsolutePath());
                        if (!PreserveCheck.isImagesContainer(item.toFile().getName())) {
                            byte[] content = new byte[0];
                            try {
                                content = Files.readAllBytes(targetFile.toPath());
                            } catch (final Exception e) {
                                controller.log("Unable to read file " + targetFile.getAbsolutePath());
                            }
                            if (content.length > 8) {
                                Platform.runLater(() -> sourceData.add(item.toFile()));
                                foundFiles = true;
                            }
                        } else if (PreserveCheck.isImagesContainer(item.toFile().getName())) {
                            Platform.runLater(() -> sourceData.add(item.toFile()));
                            foundFiles = true;
                        }
                        controller.increaseProgress();
                        if (cancelTask.isCancelled()) {
                            break;
                        }
                    }
                    // Copied into a final local so the FX-thread lambda can read it.
                    final boolean found = foundFiles;
                    Platform.runLater(() -> {
                        this.scanFilesButton.setVisible(found);
                        this.clearButton.setVisible(found);
                    });
                } catch (final Exception e) {
                    throw new RuntimeException(e);
                }
                // Queued after every add, so the header count includes all the files found. The
                // dialog is closed directly here, where the other tasks call progressDone.
                Platform.runLater(() -> {
                    controller.close();
                    sourceName.setText("Sourcefiles (" + sourceData.size() + ")");
                });
            };
            ExecutorUtil.executeAsync(task);
        } else {
            bulkBaseFolder = null;
        }
    }
}
