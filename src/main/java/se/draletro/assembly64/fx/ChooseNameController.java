/*
 * Shows a dialog that asks for a name, which a validator can check on each keystroke. Without a
 * validator the OK button is visible from the start. With one, the button stays hidden until the
 * typed text passes, and Enter closes the dialog only for valid text. Callers read isCancelled and
 * getFolderName after the stage closes.
 */
package se.draletro.assembly64.fx;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import se.draletro.assembly64.Validation;
import se.draletro.assembly64.model.BaseGuiController;

public class ChooseNameController extends BaseGuiController {
    @FXML
    private TextField nameField;
    @FXML
    private Label nameLabel;
    @FXML
    private Label errorMessageLabel;
    @FXML
    private Button okButton;

    private boolean cancelled;
    private Validation validator;

    public void init(String label, String defaultName, Validation validator) {
        okButton.setVisible(false);
        if (validator != null)
            errorMessageLabel.setText("");
        else
            okButton.setVisible(true);
        nameField.setText(defaultName);
        nameLabel.setText(label);

        // Runs on key-typed events, so the default name is not checked until the first keystroke
        // and OK stays hidden until then.
        nameField.setOnKeyTyped(event -> {
            if (validator != null) {
                boolean isInputValid = validator.validate(nameField.getText());
                okButton.setVisible(isInputValid);
                errorMessageLabel.setText("Name already exists, contains invalid chars or is too long");
                errorMessageLabel.setVisible(!isInputValid);
                // Character code 13 is the carriage return that Enter sends, and the length check
                // keeps charAt from running on an empty string.
                if (event.getCharacter().length() > 0 && event.getCharacter().charAt(0) == 13 && isInputValid)
                    getStage().close();
            }
        });
        this.validator = validator;
    }

    public void init(String label, String defaultName) {
        init(label, defaultName, null);
    }

    public void cancelled() {
        cancelled = true;
        ok();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void ok() {
        getStage().close();
    }

    public String getFolderName() {
        return nameField.getText();
    }
}
