/*
 * Asks for an e-mail address and requests a password reset mail through UserService. After a
 * successful request it stores the "confmailsent" marker in GlobalRepoService. On later openings
 * init switches the dialog to cancel mode, and register then only closes it. init must run before
 * register because it fetches both services.
 */
package se.draletro.assembly64.fx;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.HttpException;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.UserService;

public class ForgottenPasswordController extends BaseGuiController {
	
	private static final String CONFMAILSENT = "confmailsent";
	
	@FXML
	private TextField email;
	
	@FXML
	private Label message;
	
	@FXML
	private Button sendPassButton;
	
	@FXML
	private Button cancelButton;
	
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
	protected void cancel(MouseEvent event) {
		close();
	}
	
	@FXML
	protected void register() {
		
		if (globalRepoService.contains(CONFMAILSENT)) {
			close();
			return;
		}
		
		String mail = email.getText();
		// The only check is that the text contains '@'; "a@b" passes and "ab" is rejected without
		// a request being sent.
		if (!mail.contains("@")) {
			message.setText("Enter valid mail");
			return;
		} else {
			try {
				userService.forgotPassword(mail);
				// The marker is written only after forgotPassword returns without an
				// HttpException, so a failed request can be retried.
				globalRepoService.put(CONFMAILSENT, "true");
				message.setText("Check your mailbox for confirmation mail");
				sendPassButton.setText("Close");
				cancelButton.setVisible(false);
			} catch (HttpException e) {
				// Shows the server's error code and leaves the dialog open for another attempt.
				message.setText("Error" + e.getErrorMessage().getErrorCode() + ", please try again");
			}
		}
		
	}
	
}
