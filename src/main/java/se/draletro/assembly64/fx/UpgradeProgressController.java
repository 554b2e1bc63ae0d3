/*
 * Lets any thread move the upgrade progress bar and change its label, by posting each change to
 * the JavaFX application thread.
 */
package se.draletro.assembly64.fx;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

public class UpgradeProgressController {

    @FXML
    private ProgressBar progress;

    @FXML
    private Label label;

    public UpgradeProgressController() {}

    /**
     * Follows ProgressBar's scale, where 0 to 1 is the fraction done.
     */
    public void updateProgress(float p) {
        Platform.runLater(() -> progress.setProgress(p));
    }

    public void setLabel(String s) {
        Platform.runLater(() -> label.setText(s));
    }

}
