/*
 * Builds modal error, info and confirm dialogs from one FXML view and reports which button closed
 * them. Each static with*Props factory gets a controller whose dialog is loaded but not shown. It
 * turns on the header, text or text area, buttons and icon through the fluent with* methods, then
 * hands the controller back so the caller can add a callback and call show or showAndWait. init
 * hides every element, so afterwards only what the builders turn on is visible. When asked to work
 * from another thread, getDialog has the FX thread build the dialog and passes the controller back
 * through a static field and a latch, and show then posts the stage to the FX thread. The button
 * handlers store a ButtonType before closing the stage.
 */
package se.draletro.assembly64.fx;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.stage.Window;

import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.util.GuiUtils2;

public class GenericMessageDialogController extends BaseGuiController {

    private static final String ERROR_TITLE = "Error";
    private static final String INFO_TITLE = "Assembly64 Info";
    /**
     * The FX thread writes this field and the thread waiting in getDialog reads it. init clears
     * it, and show() uses builtInSeparateThread to choose between Platform.runLater and a direct show.
     */
    private static GenericMessageDialogController separateThreadConroller;

    /**
     * Set only by getDialog's threaded branch. It makes show post the stage to the FX thread.
     */
    private boolean builtInSeparateThread;

    @FXML
    private Button confirmImage;
    @FXML
    private Button closeImage;
    @FXML
    private Button cancelImage;
    @FXML
    private ImageView errorImage;
    @FXML
    private ImageView infoImage;
    @FXML
    private Label headerLabel;
    @FXML
    private Label textLabel;
    @FXML
    private TextArea infoTextArea;

    /**
     * Null until a button handler runs, and it stays null when the auto-close timer closes the
     * stage.
     */
    private ButtonType selectedAction;

    /**
     * When set, the Close button ends the JVM after closing.
     */
    private boolean exitAfterOk;

    /**
     * Null means no auto-close timer is started.
     */
    private Integer autoCloseSeconds;

    /**
     * The threaded branch must not be called on the FX thread: the runLater task cannot run until
     * the current event returns, so the wait times out and throws after 3 seconds. The other
     * branch builds the dialog on the calling thread.
     */
    private static GenericMessageDialogController getDialog(boolean runInSeperateThread, Window owner, String title) {
        if (runInSeperateThread) {
            CountDownLatch latch = new CountDownLatch(1);
            Platform.runLater(() -> {
                separateThreadConroller = (GenericMessageDialogController)GuiUtils2.noShowDialog(DialogProperties.newBuilder().owner(owner).fxml("generic-message-dialog-view.fxml").modal(true).title(title).build());
                latch.countDown();
            });
            boolean done;
            try {
                // Waits at most 3 seconds for the FX thread. An interrupt is rethrown as
                // RuntimeException, and a timeout or a null controller ends in the
                // RuntimeException below.
                done = latch.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (done && separateThreadConroller != null) {
                separateThreadConroller.builtInSeparateThread = true;
                return separateThreadConroller;
            }
            throw new RuntimeException("Unable to launch dialog in time");
        } else {
            return (GenericMessageDialogController)GuiUtils2.noShowDialog(DialogProperties.newBuilder().fxml("generic-message-dialog-view.fxml").owner(owner).modal(true).title(title).build());
        }
    }

    public static GenericMessageDialogController withErrorProps(String header, String text, boolean runInseperateThread) {
        return withErrorProps(header, text, runInseperateThread, NullWindowOwner.of());
    }

    /**
     * Private variant that takes the threading flag; the public three-argument one always passes
     * the default owner.
     */
    private static GenericMessageDialogController withErrorProps(String header, String text, boolean runInseperateThread, Window owner) {
        return getDialog(runInseperateThread, owner, ERROR_TITLE).withCloseButton().withHeaderText(header).withText(text).withErrorImage();
    }

    public static GenericMessageDialogController withErrorProps(String header, String text) {
        return withErrorProps(header, text, NullWindowOwner.of());
    }

    public static GenericMessageDialogController withErrorProps(String header, String text, Window owner) {
        return getDialog(false, owner, ERROR_TITLE).withCloseButton().withHeaderText(header).withText(text).withErrorImage();
    }

    public static GenericMessageDialogController withErrorPropsArea(String header, String text, Window owner) {
        return getDialog(false, owner, ERROR_TITLE).withCloseButton().withHeaderText(header).withTextArea(text).withErrorImage();
    }

    public static GenericMessageDialogController withErrorPropsTextArea(String header, String text) {
        return withErrorPropsTextArea(header, text, NullWindowOwner.of());
    }

    public static GenericMessageDialogController withErrorPropsTextArea(String header, String text, Window owner) {
        return getDialog(false, owner, ERROR_TITLE).withCloseButton().withHeaderText(header).withTextArea(text).withErrorImage();
    }

    public static GenericMessageDialogController withInfoProps(String header, String text, boolean runInseperateThread) {
        return withInfoProps(header, text, runInseperateThread, NullWindowOwner.of());
    }

    public static GenericMessageDialogController withInfoPropsAutoClose(String header, String text, boolean runInseperateThread, Integer autocloseAfter) {
        return withInfoProps(header, text, runInseperateThread, NullWindowOwner.of(), autocloseAfter);
    }

    /**
     * A null autocloseAfter leaves the dialog open until a button or the window closes it.
     */
    public static GenericMessageDialogController withInfoProps(String header, String text, boolean runInseperateThread, Window owner, Integer autocloseAfter) {
        return getDialog(runInseperateThread, owner, INFO_TITLE).withCloseButton().withHeaderText(header).withText(text).withInfoImage().autocloseAfter(autocloseAfter);
    }

    public static GenericMessageDialogController withInfoProps(String header, String text, boolean runInseperateThread, Window owner) {
        return getDialog(runInseperateThread, owner, INFO_TITLE).withCloseButton().withHeaderText(header).withText(text).withInfoImage();
    }

    public static GenericMessageDialogController withInfoProps(String header, String text) {
        return withInfoProps(header, text, NullWindowOwner.of());
    }

    public static GenericMessageDialogController withInfoProps(String header, String text, Window owner) {
        return getDialog(false, owner, INFO_TITLE).withCloseButton().withHeaderText(header).withText(text).withInfoImage();
    }

    public static GenericMessageDialogController withInfoPropsTextArea(String header, String text) {
        return withInfoPropsTextArea(header, text, NullWindowOwner.of());
    }

    public static GenericMessageDialogController withInfoPropsTextArea(String header, String text, Window owner) {
        return getDialog(false, owner, INFO_TITLE).withCloseButton().withHeaderText(header).withTextArea(text).withInfoImage();
    }

    public static GenericMessageDialogController withConfirmProps(String header, String text, boolean runInseperateThread) {
        return withConfirmProps(header, text, runInseperateThread, NullWindowOwner.of());
    }

    public static GenericMessageDialogController withConfirmProps(String header, String text, boolean runInseperateThread, Window owner) {
        // Confirm dialogs reuse the info title and icon but show Cancel and Confirm instead of
        // Close.
        return getDialog(runInseperateThread, owner, INFO_TITLE).withCancelButton().withConfirmButton().withHeaderText(header).withText(text).withInfoImage();
    }

    public static GenericMessageDialogController withConfirmProps(String header, String text) {
        return withConfirmProps(header, text, NullWindowOwner.of());
    }

    public static GenericMessageDialogController withConfirmPropsTextArea(String header, String text) {
        return getDialog(false, NullWindowOwner.of(), INFO_TITLE).withCancelButton().withConfirmButton().withHeaderText(header).withTextArea(text).withInfoImage();
    }

    public static GenericMessageDialogController withConfirmProps(String header, String text, Window owner) {
        return getDialog(false, owner, INFO_TITLE).withCancelButton().withConfirmButton().withHeaderText(header).withText(text).withInfoImage();
    }

    public static GenericMessageDialogController withConfirmPropsInSeparateThread(String header, String text, Window owner) {
        return getDialog(true, owner, INFO_TITLE).withCancelButton().withConfirmButton().withHeaderText(header).withText(text).withInfoImage();
    }

    public static void heroesOnlyFeatureDialog() {
        heroesOnlyFeatureDialog(NullWindowOwner.of());
    }

    /**
     * Uses the error title as the header as well, and shows without waiting for the user.
     */
    public static void heroesOnlyFeatureDialog(Window owner) {
        withErrorProps(GenericMessageDialogController.ERROR_TITLE, "This feature is for hero-version only!", owner).show();
    }

    /**
     * Every element starts hidden; the with* builders switch on only the pieces a dialog needs.
     */
    public void init() {
        // Cleared so getDialog never hands out an earlier dialog's controller.
        separateThreadConroller = null;
        headerLabel.setVisible(false);
        textLabel.setVisible(false);
        cancelImage.setVisible(false);
        closeImage.setVisible(false);
        confirmImage.setVisible(false);
        errorImage.setVisible(false);
        infoImage.setVisible(false);
        infoTextArea.setVisible(false);
        infoTextArea.setWrapText(true);
    }

    @FXML
    public void closing() {
        selectedAction = ButtonType.CLOSE;
        super.close();
        if (exitAfterOk) {
            System.exit(1);
        }
    }

    @FXML
    public void cancel() {
        // Only Cancel sets this inherited flag; Confirm and Close leave it untouched.
        windowClosedByCloseWindowOrCancelButton = true;
        selectedAction = ButtonType.CANCEL;
        super.close();
    }

    @FXML
    public void confirm() {
        selectedAction = ButtonType.CONFIRM;
        super.close();
    }

    /**
     * Passes the flag to the base class, which decides what happens on a window close.
     */
    public GenericMessageDialogController withSkipCallbackOnWindowCancel(boolean skipCallbackOnWindowClose) {
        super.setSkipCallbackOnWindowClose(skipCallbackOnWindowClose);
        return this;
    }

    public GenericMessageDialogController withHeaderText(String header) {
        headerLabel.setVisible(true);
        headerLabel.setText(header);
        return this;
    }

    public GenericMessageDialogController withText(String text) {
        textLabel.setVisible(true);
        textLabel.setText(text);
        return this;
    }

    /**
     * The callback is stored in the base controller and run there when the dialog closes.
     */
    public GenericMessageDialogController withCallback(GenericControllerResponseCallback<GenericMessageDialogController> callback) {
        setOnCloseCallback(callback);
        return this;
    }

    public GenericMessageDialogController withTextArea(String text) {
        infoTextArea.setVisible(true);
        infoTextArea.setWrapText(true);
        infoTextArea.setText(text);
        return this;
    }

    public GenericMessageDialogController withCloseButton() {
        closeImage.setVisible(true);
        return this;
    }

    public GenericMessageDialogController withCancelButton() {
        cancelImage.setVisible(true);
        return this;
    }

    public GenericMessageDialogController withConfirmButton() {
        confirmImage.setVisible(true);
        return this;
    }

    /**
     * The error and info icons are mutually exclusive; whichever builder is called last wins.
     */
    public GenericMessageDialogController withErrorImage() {
        errorImage.setVisible(true);
        infoImage.setVisible(false);
        return this;
    }

    public GenericMessageDialogController withInfoImage() {
        infoImage.setVisible(true);
        errorImage.setVisible(false);
        return this;
    }

    public GenericMessageDialogController autocloseAfter(Integer autoCloseSeconds) {
        this.autoCloseSeconds = autoCloseSeconds;
        return this;
    }

    /**
     * Blocks until the stage closes; JavaFX accepts showAndWait only on the FX thread.
     */
    public void showAndWait() {
        getStage().showAndWait();
    }

    public ButtonType getSelectedAction() {
        return selectedAction;
    }

    /**
     * Threaded dialogs post show to the FX thread because the caller is off it. The timer starts
     * at once, whether or not the stage is shown yet.
     */
    public void show() {
        if (builtInSeparateThread) {
            Platform.runLater(() -> getStage().show());
        } else {
            getStage().show();
        }
        // A plain thread sleeps autoCloseSeconds * 1000 ms (for example, 5 gives 5000 ms) and then
        // posts the close. An interrupt ends the thread without closing the stage.
        if (this.autoCloseSeconds != null) {
            Runnable r = () -> {
                try {
                    Thread.sleep(autoCloseSeconds * 1000);
                    if (separateThreadConroller != null) {
                        // Closes the stage directly instead of going through a handler, so
                        // selectedAction is not set.
                        Platform.runLater(() -> getStage().close());
                    } else {
                        Platform.runLater(() -> getStage().close());
                    }
                } catch (InterruptedException ignored)  {
                }
            };
            new Thread(r).start();
        }
    }

    /**
     * Affects only the Close button handler; Confirm and Cancel never exit.
     */
    public GenericMessageDialogController withExitAfterOk() {
        this.exitAfterOk = true;
        return this;
    }

    /**
     * Records which of the dialog's buttons closed it, read back through getSelectedAction.
     */
    public enum ButtonType {
        CONFIRM, CANCEL, CLOSE;
    }
}
