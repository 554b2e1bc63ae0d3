/*
 * Shows a U64 video stream in its own stage and keeps the inherited screen node at the 384:272
 * aspect ratio, centred in the window. initialize wires scene width and height listeners to
 * resizeScreen, runs one initial resize, and starts a background loop. Once a second that loop
 * checks on the FX thread whether the screen is still horizontally centred, and resizes if not.
 * closeDialog clears the shared volatile flag that ends the loop.
 */
package se.draletro.assembly64.fx;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.util.ExecutorUtil;

// Extend base controller for shared logic
public class U64StreamingController extends U64StreamingBaseController {

    private static final int SCREEN_WIDTH = 384;

    private static final int SCREEN_HEIGHT = 272;

    private static final Logger logger = LoggerFactory.getLogger(U64StreamingController.class);

    /**
     * Written on the FX thread and read by the background polling thread, so it is volatile; the
     * recentre loop runs only while it is true.
     */
    private volatile boolean dialogActive;

    public U64StreamingController(Stage stage, U64Device streamSource, String streamTargetIp) {
        super(stage, false, streamSource, streamTargetIp, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    @FXML
    public void initialize() {

        // Set before the polling task starts so its while condition is already true on the first
        // check.
        dialogActive = true;

        super.setup();

        // Deferred to a later FX event, so the scene is looked up from the stage after initialize
        // has returned.
        Platform.runLater(() -> {
            getStage().getScene().heightProperty().addListener((observableValue, oldSceneHeight, newSceneHeight) -> {
                resizeScreen(getStage().getScene().getWidth(), newSceneHeight.doubleValue());
            });
            getStage().getScene().widthProperty().addListener((observableValue, oldSceneWidth, newSceneWidth) -> {
                resizeScreen(newSceneWidth.intValue(), getStage().getScene().getHeight());
            });
        });

        Platform.runLater(() -> {
            resizeScreen(getStage().getScene().getWidth(), getStage().getScene().getHeight());
        });

        // Re-center the screen periodically while the dialog is open
        ExecutorUtil.executeAsync(() -> {
            // The loop only re-checks the flag after each one-second sleep, so it ends up to about
            // a second after closeDialog.
            while (dialogActive) {
                Thread.sleep(1000);
                Platform.runLater(() -> {
                    // Compares the centred X for the current stage width with the actual layout X
                    // and does a full resize only on a mismatch.
                    double expectedX = (getStage().getWidth() - screen.getWidth()) / 2;
                    if (expectedX != screen.getLayoutX())
                        resizeScreen(getStage().getWidth(), getStage().getHeight());
                });
            }
        });

    }

    @Override
    protected void closeDialog() {
        super.closeDialog();
        // Cleared after the base close so the polling thread exits at its next check.
        dialogActive = false;
    }

    /**
     * Caps width at height times 1.411764 (384/272), takes 30 off, and derives the height from
     * that ratio. For a 1000x500 input the cap gives 705.88, so w=675.88 and h≈478.75. The cast
     * truncates only height before multiplying. Position is centred on the stage size, not the
     * inputs, and lifted 15.
     */
    protected void resizeScreen(double widthIn, double heightIn) {
        double width = widthIn;
        double height = heightIn;
        if (height * 1.411764 < width) {
            width = (int) height * 1.411764;
        }

        double w = width - 30;
        double h = w / 1.411764;
        screen.setWidth(w);
        screen.setHeight(h);
        double x = (getStage().getWidth() - screen.getWidth()) / 2;
        screen.setLayoutX(x);
        double y = (getStage().getHeight() - screen.getHeight()) / 2;
        screen.setLayoutY(y - 15);
    }

    @Override
    protected void maximeMinimizeEvent(boolean maximized) {
        // A maximise or minimise recomputes the layout from the stage's current size.
        resizeScreen(getStage().getWidth(), getStage().getHeight());
    }

}
