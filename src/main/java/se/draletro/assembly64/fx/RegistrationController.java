/*
 * Registers a new user account from an email and two password fields through UserService. It
 * records in GlobalRepoService that a confirmation mail was sent, so later visits skip
 * registration.
 */
package se.draletro.assembly64.fx;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.HttpException;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.UserService;

public class RegistrationController extends BaseGuiController {

	/**
	 * Stored after a successful registration; while present, init calls setCancelShow(true) and
	 * register simply closes.
	 */
	private static final String CONFMAILSENT = "confmailsent";

	@FXML
	private TextField email;
	@FXML
	private PasswordField password;
	@FXML
	private PasswordField passwordConfirm;
	@FXML
	private Label message;
	@FXML
	private Button register;
	@FXML
	private Button cancel;
	private UserService userService;
	private GlobalRepoService globalRepoService;

	public void init() {
		userService = UserService.getInstance();
		globalRepoService = GlobalRepoService.getInstance();
		if (globalRepoService.contains(CONFMAILSENT)) {
			setCancelShow(true);
			return;
		}
	}

	@FXML
	protected void cancel() {
		close();
	}

	/**
	 * Checks run in order and stop at the first failure: "a@b" with "abcde" fails the length check
	 * (5 < 6) before the match is tested. After success the button reads Close, and a second click
	 * reaches the flag check and closes.
	 */
	@FXML
	protected void register() {
		if (globalRepoService.contains(CONFMAILSENT)) {
			close();
			return;
		}
		String mail = email.getText();
		String pass1 = password.getText();
		String pass2 = passwordConfirm.getText();
		if (!mail.contains("@")) {
			message.setText("Enter valid mail");
			return;
		} else if (pass1.length() < 6) {
			message.setText("Password needs to be atleast 6 chars");
			return;
		} else if (!pass1.equals(pass2)) {
			message.setText("Passwords are not matching");
			return;
		}
		try {
			userService.register(mail, pass1);
			globalRepoService.put(CONFMAILSENT, "true");
			message.setText("Check mailbox for confirmation");
			register.setText("Close");
			cancel.setVisible(false);
		} catch (HttpException e) {
			// Code 428 gets the registration-closed text; every other code gets the generic
			// message.
			switch (e.getErrorMessage().getErrorCode()) {
				case 428:
					message.setText("Registration is closed, please try later");
					break;
				default:
					message.setText("Unable to register");
			}
		}
	}
}
