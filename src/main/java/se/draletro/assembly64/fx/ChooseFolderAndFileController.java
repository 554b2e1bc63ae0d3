/*
 * Drives a save dialog that collects a target folder and a file name and shows an optional preview
 * image. The caller invokes init first, which fills the folder from the setting stored under the
 * chooser key and the name from the suggestion. After the stage closes through ok or cancel, the
 * caller reads isCancelled and then getPath.
 */
package se.draletro.assembly64.fx;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.util.GuiUtils2;

/**
 * Choose target path, suggested filename and a preview imageview.
 */
public class ChooseFolderAndFileController extends BaseGuiController {
    private String predefinedFilename;
    private String fileChooserKey;
    @FXML
    private TextField folderField;
    @FXML
    private TextField nameField;
    @FXML
    private ImageView previewImage;
    /**
     * Only cancel sets this, so closing through ok leaves it false.
     */
    private boolean cancelled;

    public void init(String predefinedFilename, String fileChooserKey, Image image) {
        this.predefinedFilename = predefinedFilename;
        this.fileChooserKey = fileChooserKey;
        String lastSaveLocation = SettingsService.getInstance().getSetting(fileChooserKey);
        if (lastSaveLocation != null)
            folderField.setText(lastSaveLocation);
        nameField.setText(predefinedFilename);
        if (image != null)
            previewImage.setImage(image);
    }

    public void ok() {
        getStage().close();
    }

    public void select() {
        File targetDir = GuiUtils2.dirChooser(getStage(), "Choose dir", fileChooserKey);
        if (targetDir != null)
            folderField.setText(targetDir.getAbsolutePath());
    }

    public void cancel() {
        cancelled = true;
        getStage().close();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Joins the two fields with a slash, so folder "/tmp" and name "a.prg" give "/tmp/a.prg",
     * while an empty folder field gives "/a.prg".
     */
    public File getPath() {
        return new File(folderField.getText() + "/" + nameField.getText());
    }
}
