/*
 * Asks the user whether to upgrade and records the answer for the caller to read with
 * getUpgradeChoice after the dialog closes. init must run before any button is used, because
 * cancel reads the stored version check. A forced version turns cancel into a Close that exits the
 * process.
 */
package se.draletro.assembly64.fx;

import javafx.fxml.FXML;
import javafx.scene.control.Button;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.PlatformInfo;
import se.draletro.assembly64.service.PlatformInfoService;

public class UpgradeController extends BaseGuiController {

    @FXML
    private Button upgradeButton;

    @FXML
    private Button cancelButton;

    /**
     * Stays null until upgrade, download or a non-forced cancel sets it.
     */
    private Support.UpgradeOptions choice;

    private PlatformInfo versionCheck;

    public UpgradeController() {}

    public void init(PlatformInfo versionCheck) {
        this.versionCheck = versionCheck;
        // If autoupgrade is set to false, disable the upgrade button
        if (PlatformInfoService.getInstance().getPlatformDBSetting("autoupgrade").equalsIgnoreCase("false")) {
            upgradeButton.setDisable(true);
        }
        if (versionCheck.getForce())
            cancelButton.setText("Close");
    }

    public void download() {
        choice = Support.UpgradeOptions.DOWNLOAD;
        close();
    }

    @FXML
    protected void upgrade() {
        choice = Support.UpgradeOptions.UPGRADE;
        close();
    }

    @FXML
    protected void cancel() {
        if (versionCheck.getForce()) {
            close();
            // Forced upgrades cannot be postponed: declining ends the JVM with status 1 and sets
            // no choice.
            System.exit(1);
        } else {
            choice = Support.UpgradeOptions.LATER;
            close();
        }
    }

    public Support.UpgradeOptions getUpgradeChoice() {
        return choice;
    }

}
