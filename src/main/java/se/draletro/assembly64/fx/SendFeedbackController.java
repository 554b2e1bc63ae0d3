/*
 * Dialog that sends the text in the log area as user feedback and tells the user whether sending
 * worked.
 */
package se.draletro.assembly64.fx;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;

import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.service.UserService;

public class SendFeedbackController extends BaseGuiController {

    @FXML
    private TextArea systemlog;

    @FXML
    protected void send() {
        // Both the success and the error message run this callback, which closes the feedback
        // dialog after the user has seen the result.
        GenericControllerResponseCallback<GenericMessageDialogController> closeCallback = ctrl -> close();
        if (UserService.getInstance().sendFeedback(systemlog.getText())) {
            GenericMessageDialogController.withInfoProps("Info", "Feedback was sent", false, getStage()).withCallback(closeCallback).show();
        } else {
            GenericMessageDialogController.withErrorProps("Oops...", "Could not send feedback, please try again!").withCallback(closeCallback).show();
        }
    }

    @FXML
    protected void cancel() {
        super.close();
    }
}
