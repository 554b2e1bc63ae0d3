/*
 * Lets the user view and change one setting inside a device configuration category. The
 * sub-category choice box is filled from the category's config keys. Choosing an entry asks the
 * device for that entry's current value and its allowed values. A setting with no value list is
 * edited in a text field, and one with a value list is edited as a preset choice. The Save button
 * is shown only after an edit and hidden again after a save or a reload.
 */
package se.draletro.assembly64.fx;

import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.u64.CurrentAndValues;
import se.draletro.assembly64.model.u64.U64ConfigCategorySubResponse;
import se.draletro.assembly64.model.u64.U64Device;

public class U64ConfigController extends BaseGuiController {
	@FXML
	private ChoiceBox<String> subCategory;
	@FXML
	private ChoiceBox<String> levels;
	@FXML
	private Button saveButton;
	@FXML
	private TextField settingField;
	@FXML
	private Label settingLabel;
	private U64Device u64Device;
	private String category;

	public U64ConfigController(Stage stage, U64Device u64Device, String category) {
		super(stage);
		this.u64Device = u64Device;
		this.category = category;
	}

	@FXML
	public void initialize() {
		// Items come from the key set of the category's config map, so the list order is whatever
		// order that map gives.
		subCategory.setItems(FXCollections.observableArrayList(u64Device.getU64Operations().getConfigCategory(category).getConfig().keySet().stream().collect(Collectors.toList())));
		// Changing the sub-category reloads the editor and hides Save, because the loaded value is
		// the stored one and nothing has been edited yet.
		subCategory.setOnAction(item -> { handleSubCategory(subCategory.getSelectionModel().getSelectedItem()); saveButton.setVisible(false);});	
		settingField.setOnKeyTyped(evt -> saveButton.setVisible(true));
		levels.setOnAction(item -> saveButton.setVisible(true));
		subCategory.getSelectionModel().select(0);
		// The first entry is loaded by a direct call as well as by the selection, so the editor is
		// filled when the dialog opens.
		handleSubCategory(subCategory.getSelectionModel().getSelectedItem());
		// Save is hidden last because loading a preset list selects a value in the levels box,
		// which can fire its handler and show Save.
		saveButton.setVisible(false);
	}
	
	/**
	 * Only one editor is visible at a time, and _save uses that visibility to decide which control
	 * holds the value to store.
	 */
	private void setupPresets(boolean options) {
		if(options) {
			settingField.setVisible(false);
			levels.setVisible(true);
			settingLabel.setText("Presets");
		} else {
			settingField.setVisible(true);
			levels.setVisible(false);
			settingLabel.setText("Value");
		}
	}

	private void handleSubCategory(String subCategory) {
		U64ConfigCategorySubResponse configSubCategory = u64Device.getU64Operations().getConfigSubCategory(category, subCategory);
		CurrentAndValues currentAndValue = configSubCategory.getCurrentAndValue();
		// A null value list means the setting is free-form. Otherwise the presets are listed and
		// the current one is selected, so values [a, b] with current b preselect b.
		if(currentAndValue.getValues() == null) {
			setupPresets(false);
			settingField.setText(currentAndValue.getCurrent());
		} else {
			setupPresets(true);
			levels.getItems().clear();
			levels.setItems(FXCollections.observableArrayList(configSubCategory.getCurrentAndValue().getValues()));
			levels.getSelectionModel().select(configSubCategory.getCurrentAndValue().getCurrent());
		}
	}
	
	public void _save() {
		// If the text field is visible its text is stored, otherwise the selected preset is
		// stored.
		u64Device.getU64Operations().storeSetting(category, subCategory.getSelectionModel().getSelectedItem(), settingField.isVisible() ? settingField.getText() : levels.getSelectionModel().getSelectedItem());	
		saveButton.setVisible(false);
	}
}
