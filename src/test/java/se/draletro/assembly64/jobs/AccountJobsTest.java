/*
 * Drives the login, registration and forgotten-password dialogs through their FXML controls on the
 * FX thread and checks the warnings and messages they show against the local backend. One account
 * is registered if needed and logged in before all tests. After each test the dialogs opened here
 * are hidden by title, and the shared confirmation-mail flag and the stored login settings are
 * removed, so one test's state does not reach the next. loginWith and press fill fields by fx:id,
 * fire the action, and read the resulting label straight after within the same FX-thread task.
 */
package se.draletro.assembly64.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.TestEnvironment;
import se.draletro.assembly64.fx.LoginController;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.util.GuiUtils2;

/** Jobs 2-4: log in (and stay logged in), register and reset a password through the login dialogs against the local backend. */
class AccountJobsTest {

    @BeforeAll
    static void servers() throws Exception {
        TestEnvironment.login("account@example.org");
    }

    @AfterEach
    void closeDialogs() throws Exception {
        // Hides windows whose titles end in " test" ("Register test", "Forgot test") and those
        // starting with "Login test ", which also covers "Login test next start" and the titles
        // that carry an email. toList() copies first because hiding a window removes it from
        // Window.getWindows() while the stream would still be reading it.
        TestEnvironment.onFx(() -> {
            Window.getWindows().stream().filter(w -> w instanceof Stage && String.valueOf(((Stage) w).getTitle()).endsWith(" test"))
                    .toList().forEach(Window::hide);
            Window.getWindows().stream().filter(w -> w instanceof Stage && String.valueOf(((Stage) w).getTitle()).startsWith("Login test "))
                    .toList().forEach(Window::hide);
            return null;
        });
        // The register and forgot-password dialogs share this flag; once set they only close.
        GlobalRepoService.getInstance().remove("confmailsent");
        // Both settings are removed so that a keep-me-logged-in login in one test does not make
        // later login dialogs skip themselves by token.
        SettingsService.getInstance().deleteSetting("keepmeloggedin");
        SettingsService.getInstance().deleteSetting("logintoken");
    }

    private static String loginWith(String email, String password) throws Exception {
        return loginWith(email, password, false);
    }

    /**
     * Opens the login dialog titled with the email, then in a second FX task fills email,
     * keep-me-logged-in and password, and fires an ActionEvent on the password field. It returns
     * the warning label's text, or null when lookupNow finds no warningMessage node in that
     * window.
     */
    private static String loginWith(String email, String password, boolean keepMeLoggedIn) throws Exception {
        TestEnvironment.onFx(() -> GuiUtils2.<LoginController>showDialog(DialogProperties.newBuilder()
                .fxml("auth-login.fxml").title("Login test " + email).build()));
        // Must equal the dialog's title, because lookupNow finds the window by exact title.
        String title = "Login test " + email;
        return TestEnvironment.onFx(() -> {
            ((TextField) TestEnvironment.lookupNow(title, "email")).setText(email);
            ((CheckBox) TestEnvironment.lookupNow(title, "keepMeLoggedIn")).setSelected(keepMeLoggedIn);
            PasswordField field = (PasswordField) TestEnvironment.lookupNow(title, "password");
            field.setText(password);
            field.fireEvent(new javafx.event.ActionEvent());
            Label warning = (Label) TestEnvironment.lookupNow(title, "warningMessage");
            return warning == null ? null : warning.getText();
        });
    }

    @Test
    void loginStoresTheSessionAndWrongCredentialsAreNamed() throws Exception {
        // A registered email with a wrong password and an unknown email produce two different
        // warnings; only the third call uses the right pair.
        assertEquals("Invalid user/pass", loginWith("account@example.org", "wrong-password"));
        assertEquals("Not registered email", loginWith("nobody@example.org", TestEnvironment.PASSWORD));
        loginWith("account@example.org", TestEnvironment.PASSWORD);
        // The successful login leaves a session for that email in Support.
        assertNotNull(Support.getSessionInfo());
        assertEquals("account@example.org", Support.getSessionInfo().getEmail());
    }

    @Test
    void keepMeLoggedInLogsInByTokenAtTheNextStart() throws Exception {
        // The first login selects keep-me-logged-in, so a login token is stored for the next
        // dialog.
        loginWith("account@example.org", TestEnvironment.PASSWORD, true);
        String token = Support.getSessionInfo().getToken();
        LoginController next = TestEnvironment.onFx(() -> GuiUtils2.<LoginController>showDialog(DialogProperties.newBuilder()
                .fxml("auth-login.fxml").title("Login test next start").build()));
        // isShowCancelled true means the second dialog logged in by token instead of showing, and
        // the session still carries the first login's token.
        assertTrue(next.isShowCancelled(), "the login dialog is skipped");
        assertEquals(token, Support.getSessionInfo().getToken());
    }

    /**
     * Sets the email and, only when exactly two passwords are given, the password and its
     * confirmation. It then fires the named button and returns the message label's text. The
     * forgot-password dialog is called with no passwords, so its password fields are never looked
     * up.
     */
    private static String press(String title, String button, String email, String... passwords) throws Exception {
        return TestEnvironment.onFx(() -> {
            ((TextField) TestEnvironment.lookupNow(title, "email")).setText(email);
            if (passwords.length == 2) {
                ((PasswordField) TestEnvironment.lookupNow(title, "password")).setText(passwords[0]);
                ((PasswordField) TestEnvironment.lookupNow(title, "passwordConfirm")).setText(passwords[1]);
            }
            ((Button) TestEnvironment.lookupNow(title, button)).fire();
            return ((Label) TestEnvironment.lookupNow(title, "message")).getText();
        });
    }

    /**
     * Each press checks one rule, in order: mail form, a password of at least 6 characters (the
     * five-character "short" fails), a matching confirmation, an address already registered, and
     * finally a fresh address that succeeds.
     */
    @Test
    void registrationChecksTheFormAndSendsTheConfirmation() throws Exception {
        String title = "Register test";
        TestEnvironment.onFx(() -> GuiUtils2.showDialog(DialogProperties.newBuilder().fxml("auth-register-form.fxml").title(title).build()));
        assertEquals("Enter valid mail", press(title, "register", "newaccount.example.org", "secret12", "secret12"));
        assertEquals("Password needs to be atleast 6 chars", press(title, "register", "newaccount@example.org", "short", "short"));
        assertEquals("Passwords are not matching", press(title, "register", "newaccount@example.org", "secret12", "secret13"));
        assertEquals("Unable to register", press(title, "register", "account@example.org", "secret12", "secret12"));
        assertEquals("Check mailbox for confirmation", press(title, "register", "newaccount@example.org", "secret12", "secret12"));
        // After success the register button is relabelled Close, which is the state the
        // confirmation-mail flag cleared in closeDialogs would otherwise carry into later tests.
        assertEquals("Close", TestEnvironment.onFx(() -> ((Button) TestEnvironment.lookupNow(title, "register")).getText()));
        // The new account can log in straight away through UserService.
        assertNotNull(UserService.getInstance().loginEmail("newaccount@example.org", "secret12"));
    }

    @Test
    void forgottenPasswordSendsTheMailOrNamesTheError() throws Exception {
        String title = "Forgot test";
        TestEnvironment.onFx(() -> GuiUtils2.showDialog(DialogProperties.newBuilder().fxml("auth-forgotten-password.fxml").title(title).build()));
        // First an invalid mail form, then an unknown address whose backend error number appears
        // in the message, then the registered address that succeeds.
        assertEquals("Enter valid mail", press(title, "sendPassButton", "account.example.org"));
        assertEquals("Error422, please try again", press(title, "sendPassButton", "nobody@example.org"));
        assertEquals("Check your mailbox for confirmation mail", press(title, "sendPassButton", "account@example.org"));
        // As in registration, success turns the send button into Close.
        assertEquals("Close", TestEnvironment.onFx(() -> ((Button) TestEnvironment.lookupNow(title, "sendPassButton")).getText()));
    }
}
