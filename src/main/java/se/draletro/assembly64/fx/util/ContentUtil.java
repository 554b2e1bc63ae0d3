/*
 * Checks whether artifacts installed in the user's work locations have updates, asks the user on
 * the JavaFX thread whether to apply them, and schedules the updates in the background.
 * examineContent tests each artifact against each existing location and skips any pair excluded by
 * a local setting exclude_<locationId>_<artifactName>. If an installed artifact needs an update
 * and ignore_newcontent is not set, a confirm dialog appears. Confirming starts an update pass for
 * each location, and declining sets ignore_newcontent. An update pass deletes that setting again.
 */
package se.draletro.assembly64.fx.util;

import java.io.File;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Scheduler;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.GenericControllerResponseCallback;
import se.draletro.assembly64.fx.GenericMessageDialogController;
import se.draletro.assembly64.fx.ProgressBarService;
import se.draletro.assembly64.model.Artifact;
import se.draletro.assembly64.model.ReturningTask;
import se.draletro.assembly64.model.WorkLocation;
import se.draletro.assembly64.service.ArtifactsService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.service.WorklocationService;
import se.draletro.assembly64.util.ExecutorUtil;

public class ContentUtil {
    private static Logger LOGGER = LoggerFactory.getLogger(ContentUtil .class);

    private static UserService userService = UserService.getInstance();
    private static ArtifactsService artifactsService = ArtifactsService.getInstance();
    private static SettingsService settingsService = SettingsService.getInstance();
    private static WorklocationService worklocationService = WorklocationService.getInstance();

    /**
     * This does nothing unless a location is selected and exists. Any exception during the scan is
     * logged and swallowed, so no dialog appears in that case.
     */
    public static void examineContent() {
        if(worklocationService.isLocationSelectedAndExisting()) {
            try {
                boolean newContent = false;
                for(Artifact entry : (artifactsService.getArtifactsDb())) {
                    for (WorkLocation location : (userService.getExistingLocations())) {

                        // The exclude_<id>_<name> setting for this location is consulted here.
                        if(!settingsService.hasLocalDBSetting("exclude_" + location.getId() + "_" + entry.getName())) {

                            // Only artifacts that are already installed and also need an update
                            // set the flag. Artifacts that are not installed never cause the
                            // dialog. The loops do not stop at the first hit.
                            if(artifactsService.isInstalled(location.toLocationAndInstallation(), entry) &&
                                    artifactsService.needsUpdate(location.toLocationAndInstallation(), entry)) {
                                newContent = true;
                            }
                        }
                    }
                }

                if(newContent && !settingsService.hasLocalDBSetting("ignore_newcontent")) {
                    // The callback runs after the user answers the dialog. Any answer other than
                    // CONFIRM suppresses later prompts through the ignore_newcontent setting.
                    GenericControllerResponseCallback<GenericMessageDialogController> callback = ctrl -> {

                        if(ctrl.getSelectedAction() == GenericMessageDialogController.ButtonType.CONFIRM)
                            executeUpdateOfArtifacts();
                        else
                            settingsService.addSetting("ignore_newcontent", "true");
                    };

                    // The dialog is built and shown through Platform.runLater because JavaFX UI
                    // work must run on the FX application thread.
                    Platform.runLater(() -> GenericMessageDialogController.withConfirmProps("New content is available!", "Do you want to update?")
                            .withCallback(callback)
                            .show());
                }
            } catch(Exception e) {
                LOGGER.error("Exception when examining conent", e);
            }
        }
    }

    /**
     * Runs an update-only pass (isInstallation false) for each existing location. Each pass
     * submits its own asynchronous task.
     */
    private static void executeUpdateOfArtifacts() {
        for(WorkLocation location : UserService.getInstance().getExistingLocations())
            executeUpdateOfArtifacts(location.getId(), false);
    }

    /**
     * When isInstallation is true, the pass installs missing artifacts and updates outdated ones.
     * When it is false, the pass only updates artifacts that are already installed. The method is
     * synchronized, but it holds the lock only while submitting the task. The scan itself runs
     * later, and ignore_newcontent is deleted right after submission, before the scan finishes.
     */
    private static synchronized void executeUpdateOfArtifacts(Long id, boolean isInstallation) {
        ProgressBarService.getInstance().open(Support.JOB_TYPE.ARTIFACT_JOB);

        ReturningTask<Void> task = () -> {
            File location = worklocationService.getLocation(id).asFile();
            ProgressBarService.getInstance().open(Support.JOB_TYPE.ARTIFACT_JOB);

            boolean itemPushedToQueue = false;

            for(Artifact entry : (ArtifactsService.getInstance().getArtifactsDb())) {
                boolean executeInstallOrUpdate = false;

                boolean isInstalled = (ArtifactsService.getInstance().isInstalled(location, entry));

                if(isInstallation) {
                    if(!isInstalled) {
                        executeInstallOrUpdate = true;
                    } else {
                        if(ArtifactsService.getInstance().needsUpdate(location, entry))
                            executeInstallOrUpdate = true;
                    }
                } else {
                    if(isInstalled) {
                        if(ArtifactsService.getInstance().needsUpdate(location, entry))
                            executeInstallOrUpdate = true;
                    }
                }

                // The same exclusion key format as in examineContent is used, with the location id
                // taken from the parameter.
                if(!settingsService.hasLocalDBSetting("exclude_" + id + "_" + entry.getName())) {

                    // isOkToInstallArtifact filters out hero artifacts unless the user is premium.
                    if(executeInstallOrUpdate && isOkToInstallArtifact(entry)) {
                        Scheduler.getInstance().scheduleUpdateOrInstall(id, entry);
                        itemPushedToQueue = true;
                    }
                }
            }

            // When nothing was scheduled, the task itself marks the artifact job finished after a
            // one-second pause.
            if(!itemPushedToQueue) {
                Thread.sleep(1000);
                ProgressBarService.getInstance().updateFinished(Support.JOB_TYPE.ARTIFACT_JOB);
            }

            return null;
        };

        ExecutorUtil.executeAsyncWithRetry(task);
        SettingsService.getInstance().deleteSetting("ignore_newcontent");
    }

    /**
     * A non-hero artifact gives true. A hero artifact gives true only when the user is premium, so
     * a hero artifact for a non-premium user gives false.
     */
    private static boolean isOkToInstallArtifact(Artifact artifact) {
        return (artifact.getHero() && userService.isPremium()) ||
                !artifact.getHero();
    }
}
