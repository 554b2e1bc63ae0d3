package se.draletro.assembly64.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.TestEnvironment;
import se.draletro.assembly64.fx.LoginController;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.util.GuiUtils2;

/** Job 2: log in through the login dialog against the local backend. */
class AccountJobsTest {

    @BeforeAll
    static void servers() throws Exception {
        TestEnvironment.login("account@example.org");
    }

    private static String loginWith(String email, String password) throws Exception {
        TestEnvironment.onFx(() -> GuiUtils2.<LoginController>showDialog(DialogProperties.newBuilder()
                .fxml("auth-login.fxml").title("Login test " + email).build()));
        String title = "Login test " + email;
        return TestEnvironment.onFx(() -> {
            ((TextField) TestEnvironment.lookupNow(title, "email")).setText(email);
            PasswordField field = (PasswordField) TestEnvironment.lookupNow(title, "password");
            field.setText(password);
            field.fireEvent(new javafx.event.ActionEvent());
            Label warning = (Label) TestEnvironment.lookupNow(title, "warningMessage");
            return warning == null ? null : warning.getText();
        });
    }

    @Test
    void loginStoresTheSessionAndWrongCredentialsAreNamed() throws Exception {
        assertEquals("Invalid user/pass", loginWith("account@example.org", "wrong-password"));
        assertEquals("Not registered email", loginWith("nobody@example.org", TestEnvironment.PASSWORD));
        loginWith("account@example.org", TestEnvironment.PASSWORD);
        assertNotNull(Support.getSessionInfo());
        assertEquals("account@example.org", Support.getSessionInfo().getEmail());
    }
}
