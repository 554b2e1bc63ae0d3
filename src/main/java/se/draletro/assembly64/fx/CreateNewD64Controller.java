/*
 * Runs a dialog that creates an empty D64, D71 or D81 disk image, either as a file in a local
 * folder or on an Ultimate 64 device. The constructor chosen fixes the target, and the three radio
 * handlers switch the image type, with D64 as the default. __createImage builds the image and
 * closes the dialog. Only local creation records the file for getCreatedImage.
 */
package se.draletro.assembly64.fx;

import droid64.d64.DiskImageType;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.u64.UltimateOperations;
import se.draletro.assembly64.util.D64Converter;

public class CreateNewD64Controller extends BaseGuiController {

	private static final String CREATE_D64_PATH = "DSHKSJAHJSA";
	
	@FXML
	private TextField diskLabel;
	
	@FXML
	private TextField diskId;
	
	@FXML
	private RadioButton d64;
	
	@FXML
	private RadioButton d71;
	
	@FXML
	private RadioButton d81;

	@FXML
	private Button createImageButton;
	
	private SettingsService settingsService;
	
	private DiskImageType type;
	
	private File path;

	private File createdImage;
	
	private U64Device u64;

	private String u64Path;
	
	/**
	 * Local mode: the image is written into this folder.
	 */
	public CreateNewD64Controller(Stage stage, File path) {
		super(stage);
		this.path = path;
	}
	
	/**
	 * Device mode: the image is created on the device under this path, and no local file is
	 * recorded.
	 */
	public CreateNewD64Controller(Stage stage, U64Device u64, String u64Path) {
		super(stage);
		this.u64 = u64;
		this.u64Path = u64Path;
	}

	@FXML
	public void initialize() {
		this.settingsService = SettingsService.getInstance();
		// D64 is the default until a radio handler changes it.
		this.type = DiskImageType.D64;
	}
	
	public void __createImage() {
		if (this.u64 == null) {
			// The file is named after the disk label plus the type id in lower case, inside the
			// chosen folder.
			this.createdImage = new File(this.path.getAbsolutePath() + "/" + this.diskLabel.getText() + "." + this.type.id.toLowerCase());
			
			D64Converter.createEmptyD64(
				this.createdImage.getAbsolutePath(),
				this.diskLabel.getText(),
				this.diskId.getText(),
				this.type
			);
		} else {
			// The device gets the path and label, and the disk type is looked up by the enum
			// constant's name.
			this.u64.getU64Operations().createDisk(
				this.u64Path + "/" + this.diskLabel.getText(), 
				this.diskLabel.getText(), 
				UltimateOperations.DISK_TYPE.fromName(this.type.name())
			);
		}
		
		close();
	}

	public File getCreatedImage() {
		return this.createdImage;
	}
	
	/**
	 * Each handler unticks the other two buttons itself and relabels the create button to match
	 * the chosen type.
	 */
	public void __d64() {
		this.type = DiskImageType.D64;
		this.createImageButton.setText("Create D64");
		this.d71.setSelected(false);
		this.d81.setSelected(false);
	}
	
	public void __d71() {
		this.type = DiskImageType.D71;
		this.createImageButton.setText("Create D71");
		this.d64.setSelected(false);
		this.d81.setSelected(false);
	}
	
	public void __d81() {
		this.type = DiskImageType.D81;
		this.createImageButton.setText("Create D81");
		this.d71.setSelected(false);
		this.d64.setSelected(false);
	}
}
