/*
 * Edits one emulator entry in a dialog: add a new one, modify an existing one, or delete it by
 * choosing NONE. The radio buttons pick the emulator type, and toggleFields keeps the selection,
 * the enabled fields and the help text consistent. Selecting NONE clears and disables the inputs.
 * init() opens the dialog for a new entry and init(Emulator) for an existing one. __save maps the
 * selected button to a TYPE and calls EmulatorService to store or delete the entry. The save
 * button is enabled only while a path is set.
 */
package se.draletro.assembly64.fx;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;

import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.Emulator;
import se.draletro.assembly64.model.Emulator.TYPE;
import se.draletro.assembly64.service.EmulatorService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.util.GuiUtils2;

public class EmulatorController extends BaseGuiController {

	@FXML
	private RadioButton vice;

	@FXML
	private RadioButton hoxs;

	@FXML
	private RadioButton c64Debugger;

	@FXML
	private RadioButton denise;
	
	@FXML
	private RadioButton none;

	@FXML
	private RadioButton other;

	@FXML
	private RadioButton virtualC64;

	@FXML
	private TextField path;

	@FXML
	private Button saveButton;

	@FXML
	private Label customArgumentsLabel;

	@FXML
	private Label otherEmulHelpText;

	@FXML
	private ImageView selectPathButton;

	@FXML
	private TextField args;

	@FXML
	private TextField displayName;

	private EmulatorService emulatorService;

	private Emulator emulator;

	private SettingsService settingsService;

	public void init() {

		// A new entry starts with NONE selected, so its fields are blank and disabled until a type
		// is picked.
		toggleFields(false, false, false, false, true, false, false);

		setup();
		updateSaveButton();

	}

	public void init(Emulator emulator) {

		this.emulator = emulator;
		// This first pass applies the stored type, including NONE, which blanks the text fields.
		toggleFields(emulator.isVice(), emulator.isHoxs(), emulator.isC64Debugger(), emulator.isDenise(), emulator.isNone(), emulator.isOther(), emulator.isVirtualC64());

		setup();
		// The second pass always passes false for the none flag, so the inputs are enabled and no
		// blanking happens. The stored path, args and display name are copied in after both passes
		// because a NONE pass would clear them.
		toggleFields(emulator.isVice(), emulator.isHoxs(), emulator.isC64Debugger(), emulator.isDenise(),false, emulator.isOther(), emulator.isVirtualC64());
		path.setText(emulator.getPath());
		args.setText(emulator.getArgs());
		displayName.setText(emulator.getDisplayName());
		updateSaveButton();

	}

	private void setup() {

		settingsService = SettingsService.getInstance();
		emulatorService = EmulatorService.getInstance();

		// The path can only be set through the file chooser in __path, never typed.
		path.setDisable(true); // always
		displayName.setOnKeyTyped(event -> {
			updateSaveButton();
		});

	}

	private void updateSaveButton() {
		// Enabled only when the path text is non-empty; for example "" disables the button and
		// "/bin/x64" enables it.
		saveButton.setDisable(path.getText().length() > 0 ? false : true);
	}

	public void __reset() {
		path.clear();
		args.clear();
		displayName.clear();
		updateSaveButton();
	}

	public void __save() {

		TYPE type = getType();

		// NONE with no existing entry has nothing to delete or store, so the dialog just closes
		// and the installation setting is not written.
		if (type == TYPE.NONE && emulator == null) {
			close();
			return;
		}

		// NONE deletes an existing entry. Otherwise a null emulator means a new entry is stored,
		// and an existing one has all four fields, including a possibly changed type, overwritten
		// before it is stored again.
		if (type == TYPE.NONE && emulator != null) {
			// delete
			emulatorService.deleteEmulator(emulator);
		} else if (emulator == null) {
			// add
			emulatorService
					.storeEmulator(new Emulator(type, path.getText(), args.getText(), displayName.getText()));
		} else if (emulator != null) {
			// modify
			emulator.setArgs(args.getText());
			emulator.setPath(path.getText());
			emulator.setDisplayName(displayName.getText());
			emulator.setType(type);
			emulatorService.storeEmulator(emulator);
		}

		// Written only after an add, modify or delete has been sent to the service.
		settingsService.addSetting("installation_exp_emul", true);
		close();

	}

	/**
	 * Returns the type of the first selected button in the checking order, or null when no button
	 * is selected.
	 */
	private TYPE getType() {

		TYPE type = null;
		if (none.isSelected()) {
			type = TYPE.NONE;
		} else if (vice.isSelected()) {
			type = TYPE.VICE;
		} else if (c64Debugger.isSelected()) {
			type = TYPE.C64DEBUGGER;
		} else if (none.isSelected()) {
			type = TYPE.NONE;
		} else if (hoxs.isSelected()) {
			type = TYPE.HOXS;
		} else if (denise.isSelected()) {
			type = TYPE.DENISE;
		} else if (virtualC64.isSelected()) {
			type = TYPE.VIRTUALC64;
		} else if (other.isSelected()) {
			type = TYPE.OTHER;
		}
		return type;

	}

	public void __path() {
		// A cancelled chooser returns null and leaves the current path unchanged.
		File f = GuiUtils2.fileChooser(getStage(), "Select binary", "avatar");
		if (f != null) {
			path.setText(f.getAbsolutePath());
			updateSaveButton();
		}
	}

	public void __selectDenise() {
		toggleFields(false, false, false, true, false, false, false);
	}

	public void __selectHoxs() {
		toggleFields(false, true, false, false, false, false, false);
	}

	public void __selectVice() {
		toggleFields(true, false, false, false, false, false, false);
	}

	public void __selectC64Debugger() {
		toggleFields(false, false, true, false, false, false,false);
	}

	public void __selectVirtualC64()  {
		toggleFields(false, false, false, false, false, false,true);
	}

	public void __selectNone() {
		toggleFields(false, false, false, false, true, false,false);
	}

	public void __selectOther() {
		toggleFields(false, false, false, false, false, true,false);
	}

	/**
	 * Takes one flag per radio button. A true noNone overrides all other flags: it selects none,
	 * deselects the rest, and blanks the path, the custom-arguments label and the display name.
	 * Otherwise each flag is applied directly and none is deselected. The enabled state of the
	 * inputs always follows noNone, and the help text is shown only for other.
	 */
	private void toggleFields(boolean vice, boolean hox, boolean c64Debugger, boolean denise, boolean noNone, boolean other, boolean virtualC64) {

		if (noNone) {
			none.setSelected(true);
			this.vice.setSelected(false);
			hoxs.setSelected(false);
			this.c64Debugger.setSelected(false);
			this.denise.setSelected(false);
			this.other.setSelected(false);
			this.virtualC64.setSelected(false);
			path.setText("");
			customArgumentsLabel.setText("");
			displayName.setText("");
		} else {
			this.vice.setSelected(vice);
			hoxs.setSelected(hox);
			this.c64Debugger.setSelected(c64Debugger);
			this.denise.setSelected(denise);
			this.other.setSelected(other);
			this.none.setSelected(false);
			this.virtualC64.setSelected(virtualC64);

		}
		displayName.setDisable(noNone);
		args.setDisable(noNone);
		selectPathButton.setDisable(noNone);

		otherEmulHelpText.setVisible(other);

	}

}
