/*
 * Device tab of the settings window. It configures a folder-scanning file deployer and the
 * streaming port mode, and shows the deployer's log. init loads stored values from the two
 * services, sends the deployer's log text into a capped message list shown in the text area, and
 * starts the deployer. The radio buttons switch between automatic and manual ports and redraw the
 * port fields. The deployer checkboxes write straight to the service; the run-double-clicked
 * option and manual ports are written only by save.
 */
package se.draletro.assembly64.fx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.model.BaseTabGuiController;
import se.draletro.assembly64.service.U64Service;
import se.draletro.assembly64.service.Ultimate64FileDeployService;
import se.draletro.assembly64.util.GuiUtils2;

public class SettingsDeviceController extends BaseTabGuiController {

    /**
     * Most log lines kept; older lines are dropped first.
     */
    public static final int MAX_MESSAGES_IN_LOG = 1000;
    private Logger LOGGER = LoggerFactory.getLogger(SettingsGeneralController.class);

    /**
     * Filled by both UI actions and the deployer's logging callback. After init it is changed only
     * inside the synchronized setTextInStatusLabel.
     */
    private List<String> messages;
    private Ultimate64FileDeployService ultimate64FileDeployService;
    private U64Service u64Service;

    // File deployer settings
    @FXML
    private TextArea fileDeployerLogTextArea;
    @FXML
    private TextField fileDeployerDeployField;
    @FXML
    private CheckBox fileDeployerAutostartDeployer;
    @FXML
    private CheckBox fileDeployerMountAndRunCheckbox;
    @FXML
    private CheckBox runDoubleclickedCheckbox;

    @FXML
    private RadioButton streamalotManualPort;
    @FXML
    private RadioButton streamalotAutoPort;
    @FXML
    private TextField streamalotVideoValue;
    @FXML
    private TextField streamalotAudioValue;
    @FXML
    private Label streamalotAudioLabel;
    @FXML
    private Label streamalotVideoLabel;

    public void init() {
        u64Service = U64Service.getInstance();
        ultimate64FileDeployService = Ultimate64FileDeployService.getInstance();
        messages = new ArrayList<>();
        String dir = ultimate64FileDeployService.getScanDir();
        // The path field only displays the folder; chooseFolder is the way to change it.
        fileDeployerDeployField.setDisable(true);
        // A stored scan folder that no longer exists on disk is not shown, and the log asks the
        // user to pick one.
        if (dir != null && new File(dir).exists()) {
            fileDeployerDeployField.setText(dir);
            setTextInStatusLabel("Scanning directory " + fileDeployerDeployField.getText());
        } else {
            setTextInStatusLabel("Select directory");
        }
        // Logging is hooked up before start(), so messages from the deployer's startup reach the
        // log.
        ultimate64FileDeployService.setLogging(text -> setTextInStatusLabel(text));
        fileDeployerAutostartDeployer.setSelected(ultimate64FileDeployService.getAutoStart());
        fileDeployerMountAndRunCheckbox.setSelected(ultimate64FileDeployService.getMountAndRun());
        runDoubleclickedCheckbox.setSelected(u64Service.getRunDoubleclickedFilesOnU64());
        ultimate64FileDeployService.start();
        populateStreamlot();
    }

    /**
     * In manual mode, shows the port fields filled with the stored ports (left is video, right is
     * audio). In auto mode, hides them.
     */
    private void populateStreamlot() {
        boolean autoConf = u64Service.isAutoConfigureStreamalot();
        streamalotAutoPort.setSelected(autoConf);
        streamalotManualPort.setSelected(!autoConf);
        if (!autoConf) {
            setManualSidifylControl(true);
            // autoConf is false in this branch, so these calls enable the labels.
            streamalotAudioLabel.setDisable(autoConf);
            streamalotVideoLabel.setDisable(autoConf);
            Pair<Integer,Integer> videoAudioPortPair=u64Service.getStreamalotAudioAndVideoPorts();
            streamalotVideoValue.setText(String.valueOf(videoAudioPortPair.getLeft()));
            streamalotAudioValue.setText(String.valueOf(videoAudioPortPair.getRight()));
         }
        else {
            setManualSidifylControl(false);
        }
    }

    /**
     * Radio button handlers store the new mode right away and redraw the port fields.
     */
    public void _streamalotAuto() {
        u64Service.setAutoConfStreamalot(true);
        populateStreamlot();
    }

    public void _streamalotManual() {
        u64Service.setAutoConfStreamalot(false);
        populateStreamlot();
    }

    private void setManualSidifylControl(boolean visible){
        streamalotAudioLabel.setVisible(visible);
        streamalotVideoLabel.setVisible(visible);
        streamalotVideoValue.setVisible(visible);
        streamalotAudioValue.setVisible(visible);
    }

    public void fileDeployToggleAutostart() {
        ultimate64FileDeployService.setAutostart(fileDeployerAutostartDeployer.isSelected());
    }

    public void fileDeployerToggleMountAndRun() {
        ultimate64FileDeployService.setMountAndRun(fileDeployerMountAndRunCheckbox.isSelected());
    }

    private synchronized void setTextInStatusLabel(String text) {
        messages.add(text);
        if (messages.size() > MAX_MESSAGES_IN_LOG) {
            messages = new ArrayList<>(messages.subList(messages.size() - MAX_MESSAGES_IN_LOG, messages.size()));
        }

        String joined = messages.stream().collect(Collectors.joining("\n"));
        // The joined text is built while the lock is held, so each posted update is a consistent
        // snapshot. runLater moves the text area update onto the FX thread.
        Platform.runLater(() -> fileDeployerLogTextArea.setText(joined));
    }

    public void chooseFolder() {
        // A null result means the chooser was cancelled, and the scan folder is left unchanged.
        File u64scannerdir = GuiUtils2.dirChooser(getStage2(), "Choose scandir for d64/prg/sid");
        if (u64scannerdir != null) {
            ultimate64FileDeployService.setScanDir(u64scannerdir.getAbsolutePath());
            fileDeployerDeployField.setText(u64scannerdir.getAbsolutePath());
            setTextInStatusLabel("Scanning directory " + fileDeployerDeployField.getText());
        }

    }

    /**
     * Called from the settings window's close handler.
     */
    public void save() {
        u64Service.setRunDoubleclickedFilesOnU64(runDoubleclickedCheckbox.isSelected());
        // Ports are saved only in manual mode. A port field that isn't a number keeps its stored port.
        if(streamalotManualPort.isSelected()) {
            Pair<Integer,Integer> videoAudioPortPair=u64Service.getStreamalotAudioAndVideoPorts();
            // Arguments go video first, then audio, matching the getter's left and right.
            u64Service.setStreamalotAudioAndVideoPorts(NumberUtils.toInt(streamalotVideoValue.getText(), videoAudioPortPair.getLeft()), NumberUtils.toInt(streamalotAudioValue.getText(), videoAudioPortPair.getRight()));
        }

    }
}
