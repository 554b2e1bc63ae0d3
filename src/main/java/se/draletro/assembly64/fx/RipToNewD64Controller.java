/*
 * Copies selected entries out of a loaded disk image, either into a new D64 image through
 * D64Converter or as separate .prg files. init fills the form from the first selected entry and
 * the saved destination folder. destinationDir updates and persists that folder, and createD64 and
 * createPrg read the selectedItems and diskImage stored by init.
 */
package se.draletro.assembly64.fx;

import droid64.d64.CbmFile;
import droid64.d64.DiskImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.util.D64Converter;
import se.draletro.assembly64.util.GuiUtils2;

public class RipToNewD64Controller extends BaseGuiController {

	/**
	 * Settings key for the last chosen destination folder, read by init and written by
	 * destinationDir.
	 */
	public static final String RIPD_64_PATH = "ripd64path";
	@FXML
	private TextField diskLabel;
	@FXML
	private TextField diskId;
	@FXML
	private TextField filename;
	@FXML
	private TextField destination;

	private List<Integer> selectedItems;
	private DiskImage diskImage;

	/**
	 * selectedItems must hold at least one index, since get(0) on an empty list throws, and any
	 * exception here is rethrown as RuntimeException. The label is capped at 16 characters, and
	 * the ID at 2 characters starting as "10".
	 */
	public void init(DiskImage diskImage, List<Integer> selectedItems, Boolean isD64) {
		try {
			this.selectedItems = selectedItems;
			this.diskImage = diskImage;
			String filename = StringUtils.capitalize(diskImage.getCbmFile(selectedItems.get(0)).getName());
			if (diskLabel != null) {
				GuiUtils2.addTextLimiter(diskLabel, 16);
				diskLabel.setText(filename);
			}
			if (diskId != null) {
				GuiUtils2.addTextLimiter(diskId, 2, true);
				diskId.setText("10");
			}

			// The filename is prefilled only for a single selection, with the extension chosen by
			// isD64.
			if (selectedItems.size() == 1) {
				GuiUtils2.addTextLimiter(this.filename, 64);
				this.filename.setText(Support.formatToProperFilename(filename)+(isD64 ? ".d64" : ".prg"));
			}

			String path = SettingsService.getInstance().getSetting(RIPD_64_PATH);
			if (path != null) {
				destination.setText(path);
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void cancel() {
		getStage().close();
	}

	public void createD64() {
		try {
			List<Pair<CbmFile, byte[]>> files = new ArrayList<>();

			for (Integer item : selectedItems) {
				files.add(Pair.of(diskImage.getCbmFile(item), diskImage.getFileData(item)));
			}
			// Destination "/tmp/out" and filename "game" give "/tmp/out/game.d64"; an existing
			// slash or extension is not doubled.
			String fullPath = StringUtils.appendIfMissing(destination.getText(), "/") + StringUtils.appendIfMissing(filename.getText(), ".d64");
			D64Converter.createNewD64ContainingPrg(fullPath, files, diskLabel.getText().toUpperCase(), diskId.getText());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		getStage().close();
	}

	public void createPrg() {
		try {
			// A single item goes to the path from the filename field. With several items each file
			// is named after its own entry in the disk image.
			for (Integer item : selectedItems) {
				String name = selectedItems.size() == 1 ? filename.getText() : Support.formatToProperFilename(StringUtils.capitalize(diskImage.getCbmFile(item).getName()));
				FileUtils.writeByteArrayToFile(new File(StringUtils.appendIfMissing(destination.getText(), "/") + StringUtils.appendIfMissing(name, ".prg")), diskImage.getFileData(item));
			}
		} catch (Exception e) {
			// Unlike createD64, an error is shown in a dialog and the stage still closes; files
			// written before the failure remain on disk.
			GenericMessageDialogController.withErrorProps("Ooopss", "Unable to create d64").show();
		}
		getStage().close();
	}

	public void destinationDir() {
		DirectoryChooser dirChooser = new DirectoryChooser();
		File tmp = dirChooser.showDialog(getStage());
		// null when the chooser is dismissed, which leaves the field and the saved setting
		// unchanged.
		if (tmp != null) {
			destination.setText(tmp.getAbsolutePath());
			SettingsService.getInstance().addSetting(RIPD_64_PATH, tmp.getAbsolutePath());
		}

	}

	/**
	 * Prints the result of Support.formatToProperFilename for one sample string to standard
	 * output.
	 */
	public static void main(String[] args) {
		System.out.println(Support.formatToProperFilename("k     a/le12()(33...,,x,x,x"));
	}
}
