/*
 * Login dialog that signs in either silently with a stored token or with email and password. init
 * must run first: it gets the services and, if a token, an email and the keep-me-logged-in flag
 * are all stored, tries a token login. On success it saves the refreshed token, records session
 * info and returns. On failure it drops the token and falls through to prepare the form. login
 * stores settings according to the checkbox, and the JVM exits after three failed attempts or when
 * the window is closed.
 */
package se.draletro.assembly64.fx;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.SecuritySupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.HttpException;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.util.GuiUtils2;

public class LoginController extends BaseGuiController {
	/**
	 * Set by the JVM property "dev"; when true, a successful token login also logs the token and
	 * its encrypted form.
	 */
	private static final boolean dev = Boolean.valueOf(System.getProperty("dev", "false"));
	private static final Logger logger = LoggerFactory.getLogger(LoginController.class);
	@FXML
	private TextField email;
	@FXML
	private PasswordField password;
	@FXML
	private CheckBox keepMeLoggedIn;
	@FXML
	private Label warningMessage;

	private UserService userService;
	private SettingsService settingsService;

	/**
	 * Counts failed password logins; the check in login exits on the third.
	 */
	private int retries;

	@FXML
	public void register() {
		GuiUtils2.showDialog(
				DialogProperties.newBuilder()
				.fxml("auth-register-form.fxml")
				.title("Register account")
				.build());
	}

	public void init() {
		userService = UserService.getInstance();
		settingsService = SettingsService.getInstance();
		logger.info("Login init done");
		//There are somestuff saved locally to enable a smoother login.
		//Password is never saved, only the login token
		if (settingsService.hasLocalDBSetting("logintoken") && settingsService.hasLocalDBSetting("loginemail")
				&& settingsService.getSettingBoolean("keepmeloggedin")) {
			try {
				String token = settingsService.getSetting("logintoken");
				String email = settingsService.getSetting("loginemail");
				// The server returns a new token, which replaces the stored one so the next
				// automatic login uses it.
				token = userService.loginToken(email, token);
				settingsService.addSetting("logintoken", token);
				Support.putSessionInfo(token, email);
				setCancelShow(true);
				logger.info("Successful tokenlogin for " + email);
				if (dev) {
					logger.info("Securityinfo:" + token + " " + SecuritySupport.encrypt(token));
				}
				// Returning here skips the form setup and the close handler, since no form is
				// needed.
				return;
			} catch (HttpException he) {
				// Only HttpException is handled. Dropping the token stops the next start from
				// retrying it, while the stored email and flag are kept for prefilling the form.
				settingsService.deleteSetting("logintoken");
				logger.warn("Autologin failed with errorcode:" + he.getErrorMessage().getErrorCode());
			}
		}
		if (settingsService.hasLocalDBSetting("loginemail")) {
			this.email.setText(settingsService.getSetting("loginemail"));
		}
		if (settingsService.getSettingBoolean("keepmeloggedin")) {
			keepMeLoggedIn.setSelected(true);
		}
		// Closing the form window ends the JVM with status 1. This handler is only set when the
		// form is actually shown.
		getStage().setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent we) {
				System.exit(1);
			}
		});
	}

	@FXML
	public void forgotPassword() {
		GuiUtils2.showDialog(
				DialogProperties.newBuilder()
				.fxml("auth-forgotten-password.fxml")
				.title("Forgotten password")
				.build());
	}

	/**
	 * On success it closes the dialog; on an HttpException it shows a message for the error code
	 * and counts a retry. Other exceptions are not caught here.
	 */
	@FXML
	protected void login() {
		try {
			String mail = email.getText();
			logger.info("Using mail " + mail);
			String token = userService.loginEmail(mail, password.getText());
			Support.putSessionInfo(token, mail);
			logger.info("Info put in session");
			// The email is always stored so the next form is prefilled. The token and flag are
			// stored only when the checkbox is selected, and deleted otherwise.
			settingsService.addSetting("loginemail", mail);
			if (keepMeLoggedIn.isSelected()) {
				settingsService.addSetting("logintoken", token);
				settingsService.addSetting("keepmeloggedin", "true");
				logger.info("Ok login");
			} else {// delete the saved token and keep-me-logged-in flag
				settingsService.deleteSetting("logintoken");
				settingsService.deleteSetting("keepmeloggedin");
			}
			close();

		} catch (HttpException e) {
			logger.error("Error when logging in:" + e.getMessage(), e);
			// Codes 420, 422 and 429 have their own messages; any other code is shown as a number.
			switch (e.getErrorMessage().getErrorCode()) {
			case 420: {
				warningMessage.setText("Invalid user/pass");
				break;
			}
			case 422: {
				warningMessage.setText("Not registered email");
				break;
			}
			case 429: {
				warningMessage.setText("Free edition is not available now, please try later!");
				break;
			}
			default:
				warningMessage.setText("Unknown error: " + e.getErrorMessage().getErrorCode());
			}
			retries++;
		}
		// This check runs after every attempt, but only failures raise the count, so the third
		// failure exits with status 0.
		if (retries >= 3) {
			logger.error("Closing the butikk");
			System.exit(0);
		}
	}

}
