/*
 * Controller behind the about dialog. init must supply the running Application first, because each
 * link method asks its HostServices to open a fixed web address in the system browser.
 * openReleaseNotes shows the changelog bundled next to this class in the file viewer dialog.
 */
package se.draletro.assembly64.fx;

import javafx.application.Application;
import javafx.fxml.FXML;

import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.util.GuiUtils2;

public class AboutAssembly64Controller extends BaseGuiController {

    private Application app;

    private UserService userService;

    /**
     * Must run before any link method; until then app is null and those methods would throw a
     * NullPointerException.
     */
    public void init(Application app) {
        this.userService = UserService.getInstance();
        this.app = app;
    }

    @FXML
    protected void openReleaseNotes() {
        // getResourceAsStream resolves changelog.txt relative to this class's package. Any
        // exception while building or showing the viewer is replaced by a generic error dialog.
        try {
            GuiUtils2.showDialog(DialogProperties.newBuilder("view-file-from-disk.fxml")
                    .title("Releasenotes")
                    .constructorArgs(getClass().getResourceAsStream("changelog.txt"), "Changelog")
                    .build());
        } catch (Exception e) {
            GenericMessageDialogController.withErrorProps("Oopss...", "Unable to view releasenotes").show();
        }
    }

    /**
     * Each link method below passes one fixed address to the host services, which open it outside
     * the application.
     */
    public void assemblyHome() {
        this.app.getHostServices().showDocument("https://homepage.example/index.html");
    }

    public void paypalDonate() {
        this.app.getHostServices().showDocument("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_HOSTED_BUTTON_ID");
    }

    public void facebookHome() {
        this.app.getHostServices().showDocument("https://facebook.com/example.page");
    }

    public void ballouHome() {
        this.app.getHostServices().showDocument("http://www.hostek.com/sv");
    }

}
