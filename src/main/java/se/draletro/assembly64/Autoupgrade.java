/*
 * Runs a self-upgrade in the background. It reads the "dist" archive name and the "script" name
 * from the platform settings and shows a button-less progress dialog. It then downloads the
 * archive over FTP, unpacks it into the working directory's tmp folder, refreshes update.bat,
 * starts the external script and ends the JVM. Every path is resolved from the working directory,
 * and the script is started on its own thread a moment before the process exits.
 */
package se.draletro.assembly64;

import java.io.File;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.fx.ProgressDBController;
import se.draletro.assembly64.model.CancelableTask;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.NonReturningTask;
import se.draletro.assembly64.service.FTPService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.PathService;
import se.draletro.assembly64.service.PlatformInfoService;
import se.draletro.assembly64.service.UnzipService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class Autoupgrade {

	/**
	 * Lazily created on the first getInstance call and reused on later calls.
	 */
	private static Logger LOGGER = LoggerFactory.getLogger(Autoupgrade.class);
	
	private static Autoupgrade instance;
	
	private UnzipService unzipService = UnzipService.getInstance();
	
	
	private Autoupgrade() {
	}
	
	
	public static Autoupgrade getInstance() {
		if (instance == null) {
			instance = new Autoupgrade();
		}
		return instance;
	}
	
	public void doUpgrade() {
		
		PlatformInfoService platformService = PlatformInfoService.getInstance();
		String upgradeFile = platformService.getPlatformDBSetting("dist");
		
		String script = platformService.getPlatformDBSetting("script");

		try {
			CancelableTask cancelTask = CancelableTask.ofIsolatedTask();
			// The dialog gets an isolated cancel task, but hideAllButtons below removes its
			// buttons, so the upgrade cannot be cancelled from it.
			ProgressDBController controller = (ProgressDBController) GuiUtils2.showDialog(DialogProperties.newBuilder().fxml("progressbar-db-update-view.fxml").title("Progress").bare().params(4, cancelTask, "", "Will not really happen").build());
			controller.hideAllButtons();
			
			NonReturningTask upgradeTask = () -> {
				// Sets the global "upgrading" flag before any work starts; nothing here clears it,
				// because the process exits at the end.
				GlobalRepoService.getInstance().put("upgrading", "true");
				controller.increaseProgress();
				controller.setProgressLabel("Downloading new files " + upgradeFile);
				// The local target is the tmp folder string with the archive name appended as is,
				// and the download is tagged with the AUTO_UPGRADE job type.
				File downloaded = FTPService.getInstance().getFile("/artifacts", upgradeFile, new File(PathService.getInstance().getTmpFolderAsString() + upgradeFile), Support.JOB_TYPE.AUTO_UPGRADE);
				controller.increaseProgress();
				File currfolder = new File(".");
				
				LOGGER.info("Unpack");
				controller.setProgressLabel("Unpacking");
				// The unpacked archive must contain an assembly64 folder: the update.bat copy and
				// the script's source argument both point into tmp/assembly64.
				unzipService.extractZip(downloaded, new File(currfolder.getAbsolutePath() + "/tmp"));
				controller.increaseProgress();
				
				// If this copy fails, the error is swallowed and the upgrade goes on with the
				// existing update.bat.
				try {
					// Copy the new update script in case it has changed
					FileUtils.copyFile(new File(currfolder.getAbsolutePath() + "/tmp/assembly64/update/update.bat"), new File(currfolder.getAbsolutePath() + "/update/update.bat"));
				} catch (Exception e) {
				}
				
				LOGGER.info("Done! Restarting, please wait");
				controller.increaseProgress();
				controller.setProgressLabel("Restarting");
								
				Thread.sleep(2000);

				
				NonReturningTask installTask = () -> {
					// Builds four quoted arguments: the script under update, the unpacked
					// tmp/assembly64 folder, the working directory, and assembly64.exe in it. The
					// quotes keep paths with spaces as single tokens when CommandLine.parse splits
					// the string.
					String cmd = "\"" + currfolder.getAbsolutePath() + "/update/" + script + "\" \"" + currfolder.getAbsolutePath() + "/tmp/assembly64\" \"" + currfolder.getAbsolutePath() + "\" \"" + currfolder.getAbsolutePath() + "/assembly64.exe\"";
					
					// Use Windows path separators
					cmd = cmd.replace("/", "\\");
					
					LOGGER.info("Launching external script " + cmd);
					CommandLine commandLine = CommandLine.parse(cmd);
					
					DefaultExecutor executor = new DefaultExecutor();
					// Commons Exec treats any exit code other than 0 as a failure and throws from
					// execute.
					executor.setExitValue(0);
					executor.execute(commandLine);
				};
				// The script runs on another thread, so this task can go on to exit the JVM while
				// the script is still running.
				ExecutorUtil.executeAsync(installTask);

				Thread.sleep(2000);
				// Let's kill ourself and let the updater do its job
				System.exit(0);
			};
			// doUpgrade returns at once; errors inside the task are not caught here, so the catch
			// below only sees failures from the settings lookup or the dialog setup.
			ExecutorUtil.executeAsync(upgradeTask);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}

}
