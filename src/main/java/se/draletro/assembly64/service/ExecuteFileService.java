/*
 * Routes a file or tree item to where it should run or be shown: a SID player, an image or text
 * viewer, an emulator, or an Ultimate device. The many public overloads funnel into a few workers.
 * executeOnEmulatorByName picks a player or viewer by file type.
 * executeOnEmulator(DragnDropOfDiskType, boolean, int) wraps PRG and CBM entries into a disk image
 * before launching. executeOnUltimate(U64Device, File, Integer, boolean) dispatches on file
 * extension. executeOnEmulatorOrUltimate reads the double-click setting and first tries the
 * primary Ultimate device with a short timeout, falling back to the emulator path when
 * NoUltimateDeviceOnlineException escapes.
 */
package se.draletro.assembly64.service;

import droid64.d64.DiskImage;

import droidext.StringConsoleStream;

import java.io.File;
import java.util.Objects;

import javafx.scene.control.TreeItem;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.FileViewerController;
import se.draletro.assembly64.fx.FileViewerProps;
import se.draletro.assembly64.fx.MainTreeUtil;
import se.draletro.assembly64.fx.ViewFileFromDiskController;
import se.draletro.assembly64.model.exception.Assembly64Exception;
import se.draletro.assembly64.model.exception.ErrorCode;
import se.draletro.assembly64.model.exception.NoUltimateDeviceOnlineException;
import se.draletro.assembly64.model.tree.ArtifactFile;
import se.draletro.assembly64.model.tree.DragnDropOfDiskType;
import se.draletro.assembly64.model.tree.TreeBaseParent;
import se.draletro.assembly64.model.tree.TreeHelper;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.util.D64Converter;

public class ExecuteFileService {

	/**
	 * Timeout passed to getPrimaryDeviceOnline in the fallback probe, so that a missing device is
	 * detected quickly before the emulator path is taken.
	 */
	public final static int CONNECT_TIMEOUT_SHORT = 300;

	/**
	 * Eagerly created singleton; the constructor is private, so getInstance is the only way in.
	 */
	private static ExecuteFileService instance = new ExecuteFileService();

	private EmulatorService emulatorService = EmulatorService.getInstance();
	private SettingsService dbService = SettingsService.getInstance();
	private U64Service u64Service = U64Service.getInstance();

	private ExecuteFileService() {
	}

	public static ExecuteFileService getInstance() {

		return ExecuteFileService.instance;
	}

	/**
	 * No image browsing, autoload on.
	 */
	public void executeOnEmulatorOrSidplayer(ArtifactFile target) {

		executeOnEmulatorOrSidplayer(target, false, true);
	}

	/**
	 * Autoload is off in this overload.
	 */
	public void executeOnEmulatorOrSidplayer(ArtifactFile target, boolean browseImage) {

		executeOnEmulatorOrSidplayer(target, browseImage, false);
	}

	/**
	 * Delegates to executeOnEmulatorOrUltimate, so the run-on-Ultimate setting still applies here.
	 */
	public void executeOnEmulatorOrSidplayer(ArtifactFile target, boolean browseImage, boolean autoload) {

		executeOnEmulatorOrUltimate(target, browseImage, autoload);
	}

	/**
	 * A null entry means the whole image is mounted or run rather than one file extracted from it.
	 */
	public void executeOnUltimate(File target, boolean mountOnly) {

		executeOnUltimate(u64Service.getPrimaryDeviceOnline(), target, null, mountOnly);
	}

	public void executeOnUltimate(File target, Integer entryOnDisk, boolean mountOnly) {

		executeOnUltimate(u64Service.getPrimaryDeviceOnline(), target, entryOnDisk, mountOnly);
	}

	public void executeOnUltimate(U64Device u64, File target, boolean mountOnly) {

		executeOnUltimate(u64, target, null, mountOnly);
	}

	/**
	 * Bypasses the Ultimate setting; the entry index is turned into a file name by reading the
	 * image directory, and a null entry gives a null name.
	 */
	public void executeOnEmulator(ArtifactFile target, Integer entry, boolean browseImage, boolean autoload) {

		executeOnEmulatorByName(target, resolveNameFromPosition(target.getPath(), entry), browseImage, autoload);
	}

	/**
	 * @param target Target
	 * @param name Name of artifact
	 * @param browseImage Browse image by PNG?
	 * @param autoload AutoBoot the image if possible/relevant
	 */
	private void executeOnEmulatorByName(ArtifactFile target, String name, boolean browseImage, boolean autoload) {

		// Checks run in order: SID first, image browsing only when requested, then the text
		// viewer, then the emulator; a file matching none of them is silently ignored.
		if (Support.isValidFileForSidPlayer(target.getPath().getName())) {

			SIDPlayerService.getInstance().playSid(target.getPath());
		} else if (browseImage && Support.isValidFileTypeForBroswser(target.getPath())) {

			FileViewerController.viewImage(FileViewerProps.of(target));

		} else if (Support.isValidFileTypeForTextViewer(target.getPath())) {

			ViewFileFromDiskController.viewViewFileFromDiskController(target.getPath(), target.getPath().getName());

		} else if (Support.isValidFileTypeForVice(target.getPath().getName())) {

			executeOnEmulator(Support.buildDragnDropDiskType(target.getPath(), name), autoload, -1);
		}
	}

	/**
	 * Only drag-and-drop items and the three file node types are handled; any other node type does
	 * nothing.
	 */
	public void executeOnEmulator(TreeItem<TreeBaseParent> treeItem, boolean autorun, int emulatorId) {

		if (MainTreeUtil.typeEqualsAny(treeItem, TreeBaseParent.TYPE.DRAGDROPITEM)) {

			DragnDropOfDiskType dragDropHolderLeaf = TreeHelper.getDragDropLeafValue(treeItem);
			executeOnEmulator(dragDropHolderLeaf, autorun, emulatorId);
		} else if (MainTreeUtil.typeEqualsAny(treeItem,
				TreeBaseParent.TYPE.SYSTEM_FILE,
				TreeBaseParent.TYPE.LATEST_ITEM_FILE,
				TreeBaseParent.TYPE.COLLECTION_ITEM_FILE)) {

			executeOnEmulator(Support.buildDragnDropDiskType(TreeHelper.getFileLocation(treeItem)), autorun, emulatorId);
		}
	}

	public void executeOnEmulator(File image) {

		executeOnEmulator(Support.buildDragnDropDiskType(image), -1);
	}

	public void executeOnEmulator(File image, int emulatorId) {

		executeOnEmulator(Support.buildDragnDropDiskType(image), emulatorId);
	}

	public void executeOnEmulator(File image, boolean mountOnly) {

		executeOnEmulator(Support.buildDragnDropDiskType(image), mountOnly, -1);
	}

	public void executeOnEmulator(File image, boolean mountOnly, int emulatorId) {

		executeOnEmulator(Support.buildDragnDropDiskType(image), mountOnly, emulatorId);
	}

	public void executeOnEmulator(DragnDropOfDiskType dragDropHolderLeaf, int emulatorId) {

		executeOnEmulator(dragDropHolderLeaf, false, emulatorId);
	}

	public void executeOnEmulator(DragnDropOfDiskType dragDropHolderLeaf, boolean autorun, int emulatorId) {

		// CBM entries and PRG files are wrapped into a new D64 and always launched with autorun
		// true, whatever the autorun argument says.
		if (dragDropHolderLeaf.isCbmFile()) {

			EmulatorService.getInstance().launchEmulator(D64Converter.createD64FromCbmFiles(dragDropHolderLeaf.getCbmFile()),
					dragDropHolderLeaf.getItemOnDiskName(),
					true,
					emulatorId);

		} else if (dragDropHolderLeaf.isPrg()) {

			EmulatorService.getInstance().launchEmulator(D64Converter.createD64FromPrg(dragDropHolderLeaf.getPath()),
					dragDropHolderLeaf.getItemOnDiskName(),
					true,
					emulatorId);

		} else if (Support.isValidFileTypeForVice(dragDropHolderLeaf.getPath())) {

			// isPrg is already false at this point, so the else branch only catches cartridges,
			// which launch with no entry name and autorun false.
			if (!dragDropHolderLeaf.isPrg() && !dragDropHolderLeaf.isCrt()) {

				// Only if disk
				EmulatorService.getInstance().launchEmulator(dragDropHolderLeaf.getPath(),
						dragDropHolderLeaf.getItemOnDiskName(),
						autorun,
						emulatorId);
			} else {

				EmulatorService.getInstance().launchEmulator(dragDropHolderLeaf.getPath(),
						null,
						false,
						emulatorId);
			}
		} else if (dragDropHolderLeaf.isSid()) {

			// SID files are converted to PSID first; the emulator id is not passed on.
			EmulatorService.getInstance().launchEmulator(SidCreationService.getInstance().createPsid(dragDropHolderLeaf.getPath()));
		}
	}

	public void executeOnUltimate(U64Device u64, TreeItem<TreeBaseParent> treeItem, boolean mountOnly) {

		if (MainTreeUtil.typeEqualsAny(treeItem, TreeBaseParent.TYPE.DRAGDROPITEM)) {

			DragnDropOfDiskType dragDropHolderLeaf = TreeHelper.getDragDropLeafValue(treeItem);

			// A single CBM entry is sent as program data directly, with failures shown in the
			// badge instead of thrown.
			if (dragDropHolderLeaf.getCbmFile() != null) {

				Support.executeRequestAndHandleExceptionInBadge(() -> u64.getU64Operations().runPrg(dragDropHolderLeaf.getCbmFile().getValue()));


			} else if (dragDropHolderLeaf.isPrgContainer()) {

				// A missing count is treated as 0, which falls through to mounting the whole
				// image.
				Integer totalFilesOnDisk = Objects.requireNonNullElse(dragDropHolderLeaf.getTotalFilesOnDisk(), 0);

				// A one-file disk is run by extracting entry 0 as a PRG.
				if (totalFilesOnDisk == 1) {

					File prgFromD64 = D64Converter.createPrgFromD64(TreeHelper.getFileLocation(treeItem), 0);

					executeOnUltimate(u64, prgFromD64, null, mountOnly);

				} else if (totalFilesOnDisk > 1 && dragDropHolderLeaf.isPrgContainer()) {

					// With several files, the selected entry is extracted and its index passed
					// along as well.
					File prgFromD64 = D64Converter.createPrgFromD64(TreeHelper.getFileLocation(treeItem),
							dragDropHolderLeaf.getItemOnDisk());

					executeOnUltimate(u64, prgFromD64, dragDropHolderLeaf.getItemOnDisk(), mountOnly);

				} else {

					// Zero files: the image itself goes through the extension dispatch.
					executeOnUltimate(u64, TreeHelper.getFileLocation(treeItem), mountOnly);
				}

			} else if (dragDropHolderLeaf.isSid()) {

				executeOnUltimate(u64, TreeHelper.getFileLocation(treeItem), null, mountOnly);
			}
		} else if (MainTreeUtil.typeEqualsAny(treeItem,
				TreeBaseParent.TYPE.SYSTEM_FILE,
				TreeBaseParent.TYPE.LATEST_ITEM_FILE,
				TreeBaseParent.TYPE.COLLECTION_ITEM_FILE)) {

			executeOnUltimate(u64, TreeHelper.getFileLocation(treeItem), mountOnly);
		}
	}

	public void executeOnUltimate(U64Device u64, File target, Integer entryOnDisk, boolean mountOnly) {

		// Matched case-insensitively on the end of the absolute path.
		if (StringUtils.endsWithAny(target.getAbsolutePath().toLowerCase(), "d64", "d71", "d81")) {

			// With an entry index the file is extracted to tmpprg.prg in the tmp folder and run as
			// a PRG, so mountOnly has no effect; each call overwrites the same file.
			if (entryOnDisk != null) {

				try {
					StringConsoleStream consoleStream = new StringConsoleStream();

					DiskImage diskImage = DiskImage.getDiskImage(target, consoleStream);
					// Directory and BAM must be read before getFileData can locate the entry.
					diskImage.readDirectory();
					diskImage.readBAM();

					File targetPrg = new File(PathService.getInstance().getTmpFolder() + "/tmpprg.prg");

					FileUtils.writeByteArrayToFile(targetPrg, diskImage.getFileData(entryOnDisk));

					executeOnUltimate(u64, targetPrg, null, false);

				} catch (Exception e) {

					e.printStackTrace();

					// Every failure here, including a NoUltimateDeviceOnlineException from the
					// nested PRG run, becomes RUNTIME_ERROR, so the caller's emulator fallback is
					// not triggered from this branch.
					throw new Assembly64Exception(ErrorCode.RUNTIME_ERROR);
				}
			} else {
				// Mounts the image and runs it unless mountOnly is set.
				Support.executeRequestAndHandleExceptionInBadge(() -> u64.getU64Operations().mountInU64(target, !mountOnly));
			}
			// Published after disk images and PRGs, but not after SID or CRT uploads.
			MessagingService.getInstance().publish("stop_sidify", true);
		}
		else if (target.getAbsolutePath().toLowerCase().endsWith(".prg")) {

			try {
				u64.getU64Operations().sendFileAndRun(target);
			} catch (NoUltimateDeviceOnlineException nudo) {
				// Rethrown unchanged so executeOnUltimate(File, Integer) can recognise an absent
				// device and fall back to the emulator.
				throw nudo;
			} catch (Exception e) {
				e.printStackTrace();

				throw new Assembly64Exception(ErrorCode.RUNTIME_ERROR);
			}

			MessagingService.getInstance().publish("stop_sidify", true);
		}
		else if (target.getAbsolutePath().toLowerCase().endsWith(".sid")) {
			Support.executeRequestAndHandleExceptionInBadge(() -> u64.getU64Operations().runSid(target, 1));
		}
		else if (target.getAbsolutePath().toLowerCase().endsWith(".t64")) {

			// The T64 is converted to a D64 and dispatched again with the same entry and flags.
			executeOnUltimate(u64, D64Converter.fromT64ToD64(target), entryOnDisk, mountOnly);
		}
		else if (target.getAbsolutePath().toLowerCase().endsWith(".crt")) {

			u64.getU64Operations().uploadAndRunCrt(target);
		}
		else {

			// An unrecognised extension raises the same exception as a missing device, so
			// executeOnEmulatorOrUltimate sends such files to the emulator path.
			throw new NoUltimateDeviceOnlineException();
		}
	}

	public void executeOnEmulatorOrUltimate(ArtifactFile target, boolean browseImage, boolean autoload) {

		executeOnEmulatorOrUltimate(target, null, browseImage, autoload);
	}

	/**
	 * Returns null for a null position; otherwise reads the directory, takes the CBM entry at that
	 * position and converts its name bytes to a file name. Any failure becomes RUNTIME_ERROR.
	 */
	private String resolveNameFromPosition(File target, Integer position) {

		if (position == null) return null;

		try {
			StringConsoleStream consoleStream = new StringConsoleStream();

			DiskImage diskImage = DiskImage.getDiskImage(target, consoleStream);
			diskImage.readDirectory();
			diskImage.readBAM();

			return Support.convertToFilename(diskImage.getCbmFile(position).getNameAsBytes());
		} catch (Exception e) {

			throw new Assembly64Exception(ErrorCode.RUNTIME_ERROR);
		}
	}

	public void executeOnEmulatorOrUltimate(ArtifactFile target, Integer entry, boolean browseImage, boolean autoload) {

		executeOnEmulatorOrUltimate(target, entry, browseImage, autoload, false);
	}

	public void executeOnEmulatorOrUltimate(ArtifactFile target, Integer entry, boolean browseImage, boolean autoload, Boolean ignoreDbSettingAndForceEmulator) {

		// Read on every call, so a changed setting applies to the next double-click.
		boolean executeOnU64 = u64Service.getRunDoubleclickedFilesOnU64();

		if (executeOnU64 && !ignoreDbSettingAndForceEmulator) {

			// The entry name is only resolved from the image when falling back to the emulator.
			boolean u64Present = executeOnUltimate(target.getPath(), entry);

			if (!u64Present) {
				executeOnEmulatorByName(target, resolveNameFromPosition(target.getPath(), entry), browseImage, autoload);
			}
		} else {

			executeOnEmulatorByName(target, resolveNameFromPosition(target.getPath(), entry), browseImage, autoload);
		}
	}

	/**
	 * Returns false only when NoUltimateDeviceOnlineException escapes; any other exception
	 * propagates to the caller.
	 */
	private boolean executeOnUltimate(File target, Integer position) {

		boolean u64Present = true;

		try {

			executeOnUltimate(u64Service.getPrimaryDeviceOnline(CONNECT_TIMEOUT_SHORT), target, position, false);
		} catch (NoUltimateDeviceOnlineException nudo) {

			u64Present = false;
		}

		return u64Present;
	}
}
