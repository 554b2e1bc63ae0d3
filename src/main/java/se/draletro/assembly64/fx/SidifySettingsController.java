/*
 * Edits SID export and playback settings: the SID chip model, songs per folder, filename length,
 * whether track numbers are included, PSID creation, the player program and the default SID
 * length. init loads the current values from SettingsService and ComponentSettingService into the
 * controls and keeps copies of the three export values. save writes everything back, but sets
 * those three component settings only when the control differs from the copy. The select handlers
 * keep the three model radio buttons mutually exclusive, and isSidModelChanged reports whether
 * save stored a model.
 */
package se.draletro.assembly64.fx;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.BaseTabGuiController;
import se.draletro.assembly64.service.ComponentSettingService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.SidCreationService;

public class SidifySettingsController extends BaseTabGuiController {

	private ComponentSettingService componentSettingService;
	private SettingsService settingsService;

	@FXML private RadioButton sid8580;
	@FXML private RadioButton sid6581;
	@FXML private RadioButton sidAuto;
	@FXML private ChoiceBox<Integer> maxNofSongsPerFolder;
	@FXML private ChoiceBox<String> sidplayerChoice;
	@FXML private ChoiceBox<Integer> filenameLength;
	@FXML private CheckBox includeTrackNo;
	@FXML private CheckBox createPsids;
	@FXML private TextField defaultSidLength;

	private String sidModel;
	private Integer currMaxNofSongPerFolder;
	private Boolean currIncludeTrackNo;
	private Integer currMaxFilenameLengthForExport;

	/**
	 * save sets this whenever any model button is selected, not only when the model differs from
	 * the loaded value.
	 */
	private boolean sidModelChanged;

	public void init() {
		componentSettingService = ComponentSettingService.getInstance();
		settingsService = SettingsService.getInstance();
		
		// Any value other than 8580 or 6581, including the "AUTO" default, selects the auto
		// button.
		sidModel = settingsService.getSetting("sidmodel", "AUTO");
		currMaxNofSongPerFolder = componentSettingService.getMaxTrackPerFolderInExport();
		currIncludeTrackNo = componentSettingService.getIncludeTrackNoInExport();
		currMaxFilenameLengthForExport = componentSettingService.getMaxFilenameLengthForExport();

		if (sidModel.equalsIgnoreCase("8580")) {
			sid8580.setSelected(true);
			sid8580.requestFocus();
		}
		else if (sidModel.equalsIgnoreCase("6581")) {
			sid6581.setSelected(true);
			sid6581.requestFocus();
		}
		else {
			sidAuto.setSelected(true);
			sidAuto.requestFocus();
		}

		includeTrackNo.setSelected(currIncludeTrackNo);

		// select by value, not by index
		maxNofSongsPerFolder.getSelectionModel().select(Integer.valueOf(currMaxNofSongPerFolder == 1337 ? 999
				: currMaxNofSongPerFolder));

		// Passing an Integer selects by value, as with the songs-per-folder box.
		filenameLength.getSelectionModel().select(currMaxFilenameLengthForExport);

		// The player list must be filled before the stored player is selected.
		SidCreationService.getInstance().getSidProgramsList().stream()
			.forEach(item -> sidplayerChoice.getItems().add(item.getLeft()));

		createPsids.setSelected(settingsService.getSettingBoolean("createpsid", Boolean.FALSE));

		// save stores the selected index of this box under sidplayer_id.
		sidplayerChoice.getSelectionModel().select(settingsService.getSettingInteger("sidplayer_id", 2));

		defaultSidLength.setText(String.valueOf(settingsService.getSettingInteger("sid_length", Support.DEFAULT_SID_LENGTH_VAL)));

	}

	public void save() {
		if (sid8580.isSelected()) {
			settingsService.addSetting("sidmodel", "8580");
			sidModelChanged = true;
		}
		else if (sid6581.isSelected()) {
			settingsService.addSetting("sidmodel", "6581");
			sidModelChanged = true;
		}
		else if (sidAuto.isSelected()) {
			settingsService.addSetting("sidmodel", "AUTO");
			sidModelChanged = true;
		}

		// The stored Boolean is unboxed, so this compares values, not references.
		if (currIncludeTrackNo != includeTrackNo.isSelected())
			componentSettingService.setIncludeTrackNoInExport(includeTrackNo.isSelected());

		// A stored 1337 is shown as 999 and compares unequal here, so saving without a change
		// writes 999.
		if (!currMaxNofSongPerFolder.equals(maxNofSongsPerFolder.getSelectionModel().getSelectedItem()))
			componentSettingService.setMaxTracksPerFolderInExport(maxNofSongsPerFolder.getSelectionModel().getSelectedItem());

		if (!currMaxFilenameLengthForExport.equals(filenameLength.getSelectionModel().getSelectedItem()))
			componentSettingService.setMaxFilenameLengthForExport(filenameLength.getSelectionModel().getSelectedItem());

		// The player is written on every save, whether it changed or not.
		settingsService.addSetting("sidplayer_id", String.valueOf(sidplayerChoice.getSelectionModel().getSelectedIndex()));

		settingsService.addSetting("createpsid", createPsids.isSelected());

		// Only numeric text between 1 and 1000 is stored: "0" or "1500" leaves the previous length
		// in place without notice.
		if (Support.isNumeric(defaultSidLength.getText())) {
			int len = Integer.valueOf(defaultSidLength.getText());
			if (len > 0 && len <= 1000)
				settingsService.addSetting("sid_length", defaultSidLength.getText());
		}

	}

	/**
	 * Expects the close callback to be set by whoever opened this tab.
	 */
	public void close() {
		getCloseCallback().run();
	}

	/**
	 * Clears the other two buttons and forces this one on, so clicking the selected button cannot
	 * leave none selected.
	 */
	@FXML
	public void select6581() {
		sid8580.setSelected(false);
		sidAuto.setSelected(false);
		if (!sid6581.isSelected())
			sid6581.setSelected(true);
	}

	@FXML
	public void select8580() {
		sid6581.setSelected(false);
		sidAuto.setSelected(false);
		if (!sid8580.isSelected())
			sid8580.setSelected(true);
	}

	@FXML
	public void selectAuto() {
		sid6581.setSelected(false);
		sid8580.setSelected(false);
		if (!sidAuto.isSelected())
			sidAuto.setSelected(true);
	}

	/**
	 * Stays true for the life of this controller once save has stored a model.
	 */
	public boolean isSidModelChanged() {
		return sidModelChanged;
	}

}
