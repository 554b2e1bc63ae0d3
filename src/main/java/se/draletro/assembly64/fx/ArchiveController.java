/*
 * Backs a dialog for adding or editing a work location, which is a folder path with a display
 * name. init() opens it empty and init(Long) loads an existing location by id; __path picks a
 * folder, __reset clears the form, and __save stores the location, prepares a new folder, asks the
 * tree to refresh and closes. The save button stays disabled while the path is empty.
 */
package se.draletro.assembly64.fx;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.WorkLocation;
import se.draletro.assembly64.model.event.RefreshTreeEvent;
import se.draletro.assembly64.service.ArtifactsService;
import se.draletro.assembly64.service.InstallationService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.service.WorklocationService;
import se.draletro.assembly64.util.GuiUtils2;

public class ArchiveController extends BaseGuiController {
    private static final Logger logger = LoggerFactory.getLogger(ArchiveController.class);

    @FXML
    private TextField displayName;

    @FXML
    private TextField path;

    @FXML
    private Button saveButton;

    private InstallationService installationService;

    private UserService userService;

    private WorklocationService worklocationService;

    private ArtifactsService artifactService;

    private WorkLocation existingLocation;

    public void init() {
        setup();
        updateSaveButton();
    }

    /**
     * setup runs before existingLocation is loaded, so the fields are filled here from the loaded
     * location.
     */
    public void init(Long selectedInstallation) {
        setup();
        existingLocation = worklocationService.getLocation(selectedInstallation);
        path.setText(existingLocation.getPath());
        displayName.setText(existingLocation.getName());
        updateSaveButton();
    }

    private void setup() {
        artifactService = ArtifactsService.getInstance();
        worklocationService = WorklocationService.getInstance();
        installationService = InstallationService.getInstance();
        userService = UserService.getInstance();

        // Only typing in the display name rechecks the button. The path field changes through
        // __path and __reset, which recheck the button themselves.
        displayName.setOnKeyTyped(event -> {
            updateSaveButton();
        });

        displayName.requestFocus();

        if (existingLocation != null) {
            displayName.setText(existingLocation.getDisplayName());
            displayName.setText(existingLocation.getPath());
        }
        updateSaveButton();
    }

    private void updateSaveButton() {
        saveButton.setDisable(path.getText().length() == 0);
    }

    public void __reset() {
        path.clear();
        displayName.clear();
        updateSaveButton();
    }

    /**
     * A new path that the user service already knows closes the dialog without saving. An edit
     * rebuilds the existing location with the new path and name. A new location is stored first,
     * then its folder gets the database folder and a check of the target folder names. A failure
     * there is logged and reported in a dialog, but the location stays saved and the tree refresh
     * and close still follow.
     */
    public void __save() {

        if (this.existingLocation == null && this.userService.isLocationAlreadyAdded(path.getText())) {
            close();
            return;
        }

        if (existingLocation != null) {
            worklocationService.setWorkLocation(WorkLocation.newBuilder(existingLocation)
                    .path(path.getText())
                    .name(displayName.getText())
                    .build());
        } else {
            worklocationService.setWorkLocation(WorkLocation.newBuilder()
                    .path(path.getText())
                    .name(displayName.getText())
                    .build());

            try {

                // Ensure correct root folders defined
                File file = new File(path.getText());
                this.installationService.createDbFolder(file);
                this.artifactService.assertCorrectTargetFolderNames(file);
                logger.info("Selected location "+file.getAbsolutePath());

            } catch (Exception e) {
                logger.error("Unable to set workingdir", e);
                GenericMessageDialogController.withErrorProps("Oops", "Unable to set workingdir").show();
            }

        }

        // Update tree
        MessagingService.getInstance().publish("refresh_tree", new RefreshTreeEvent());

        // Close dialog
        close();
    }

    public void __path() {
        File pathFile = GuiUtils2.dirChooser(getStage(), "Select path", "avatar");
        path.setText(pathFile.getAbsolutePath());
        updateSaveButton();
    }
}
