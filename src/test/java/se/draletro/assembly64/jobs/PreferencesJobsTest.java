/*
 * Drives the preferences dialog, the guide windows, the text information pages and the feedback
 * dialog through their real controls, then checks what each action left in the settings, user and
 * messaging services. Windows are found by title among the showing windows, and controls by fx:id
 * or by their exact button text, so the tests give their dialogs distinct titles. A one-time setup
 * logs in the shared account and makes sure a primary stage exists for centred dialogs. Preference
 * changes are saved by a window close request, so those tests end with requestClose before reading
 * stored values.
 */
package se.draletro.assembly64.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.TestEnvironment;
import se.draletro.assembly64.fx.Main;
import se.draletro.assembly64.fx.MainTreeUtil;
import se.draletro.assembly64.fx.SettingsController;
import se.draletro.assembly64.fx.SettingsGeneralController;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.service.ComponentSettingService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.GuideService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.PathService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.SoundService;
import se.draletro.assembly64.service.U64Service;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.util.GuiUtils2;

/** Jobs 84-90: preferences, clearing the cache, guides, information pages and feedback. */
class PreferencesJobsTest {

    /**
     * Account logged in for the whole class; tests that switch to another account or session log
     * this one back in from their finally blocks.
     */
    private static final String USER = "prefs@example.org";

    @BeforeAll
    static void servers() throws Exception {
        // Logging in first gives UserService a current user, whose id and settings the avatar and
        // feedback tests read later.
        TestEnvironment.login(USER);
        // Centred dialogs place themselves on the primary stage that Main.start registers.
        TestEnvironment.onFx(() -> {
            // A 1200 by 800 stage at the origin is registered only when no primary stage exists
            // yet, so one registered earlier is left in place; the null return fits onFx's
            // value-returning form.
            if (GlobalRepoService.getInstance().getPrimaryStage() == null) {
                Stage primary = new Stage();
                primary.setX(0);
                primary.setY(0);
                primary.setWidth(1200);
                primary.setHeight(800);
                GlobalRepoService.getInstance().put("primaryStage", primary);
            }
            return null;
        });
    }

    // ------------------------------------------------------------------ helpers

    private static Stage stage(String title) {
        // Returns the first showing Stage whose title equals the given one, or null; hidden and
        // closed stages don't count, which is what lets tests use assertNull to prove a dialog has
        // closed.
        return (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.isShowing())
                .findFirst().orElse(null);
    }

    private static Node node(String title, String fxId) {
        Stage stage = stage(title);
        // A missing stage gives null here instead of an exception, and the CSS id lookup also
        // gives null when no node has that fx:id.
        return stage == null ? null : stage.getScene().lookup("#" + fxId);
    }

    private static ButtonBase button(String title, String text) {
        // Searches buttons and hyperlinks by style class and matches the label text exactly; it
        // throws if the stage isn't showing or no control carries that text, failing the test at
        // that point.
        Node root = stage(title).getScene().getRoot();
        return java.util.stream.Stream.concat(root.lookupAll(".button").stream(), root.lookupAll(".hyperlink").stream())
                .map(n -> (ButtonBase) n).filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /** The showing message dialog with this text, or null. */
    private static Stage messageDialog(String text) {
        // A message dialog is recognised by the text in its textLabel node, not by its title:
        // every showing window is checked for a Labeled textLabel carrying exactly this text.
        return (Stage) Window.getWindows().stream().filter(Window::isShowing)
                .filter(w -> w.getScene().lookup("#textLabel") instanceof Labeled
                        && text.equals(((Labeled) w.getScene().lookup("#textLabel")).getText()))
                .findFirst().orElse(null);
    }

    private static void awaitMessageAndClose(String text) throws Exception {
        // Polls with a limit of 10 until the dialog shows, using the text as the failure message,
        // and then closes it by firing its closeImage control.
        assertTrue(TestEnvironment.waitFor(() -> TestEnvironment.onFx(() -> messageDialog(text) != null), 10), text);
        TestEnvironment.onFx(() -> {
            ((ButtonBase) messageDialog(text).getScene().lookup("#closeImage")).fire();
            return null;
        });
    }

    private static SettingsController openPreferences(String title) throws Exception {
        // Opens settings-view.fxml centred under the given title and returns its controller, which
        // the avatar tests keep to reach the general tab's controller.
        return TestEnvironment.onFx(() -> GuiUtils2.<SettingsController>showDialog(
                DialogProperties.newBuilder("settings-view.fxml", title, null).center().build()));
    }

    /** The window system's close request, which is what saves the preferences. */
    private static void requestClose(String title) throws Exception {
        TestEnvironment.onFx(() -> {
            Stage stage = stage(title);
            // Firing WINDOW_CLOSE_REQUEST goes through the stage's close-request handling, where
            // the preferences are saved, instead of just hiding the stage; the titled stage must
            // be showing or this throws.
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
    }

    private static SettingsGeneralController general(SettingsController settings) throws Exception {
        // Reads the private settingsGeneralController field by reflection; renaming that field
        // makes this throw NoSuchFieldException.
        Field field = SettingsController.class.getDeclaredField("settingsGeneralController");
        field.setAccessible(true);
        return (SettingsGeneralController) field.get(settings);
    }

    private static File png(int width, int height) throws Exception {
        // Writes a black RGB image of the given size to a temporary .png that is removed when the
        // JVM exits.
        File file = Files.createTempFile("avatar", ".png").toFile();
        file.deleteOnExit();
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", file);
        return file;
    }

    // ------------------------------------------------------------------ job 84

    @Test
    void generalPreferencesAreStoredOnCloseWithTheAvatar() throws Exception {
        String title = "Preferences general";
        // Stores a window location under the prefix so the test can show that Reset window
        // locations removes it.
        SettingsService.getInstance().addSetting(SettingsGeneralController.WINDOWLOCATION_PREFIX + "probe", "1;1");
        // The worker count is the shared instances setting; its previous value, or 1 when it is
        // absent, is written back in the finally block.
        String workersBefore = SettingsService.getInstance().getSetting("instances", "1");
        SettingsController settings = openPreferences(title);
        File avatar = png(300, 200);
        TestEnvironment.onFx(() -> {
            ((TextField) node(title, "username")).setText("Prefs Tester");
            ((ChoiceBox<String>) node(title, "countries")).getSelectionModel().select("Sweden");
            ((CheckBox) node(title, "anonymous")).setSelected(true);
            ((ChoiceBox<String>) node(title, "workers")).getSelectionModel().select(3);
            // Hands the file to the general tab's avatar selection directly, bypassing any file
            // chooser.
            general(settings).selectAvatar(avatar, true);
            button(title, "Reset window locations").fire();
            return null;
        });
        // The reset takes effect at once, before any close request, so the probe key is already
        // gone here.
        assertFalse(SettingsService.getInstance().hasLocalDBSetting(SettingsGeneralController.WINDOWLOCATION_PREFIX + "probe"));
        requestClose(title);
        try {
            // The avatar is only seen after the close request has been handled, so the test waits
            // until the user has an avatar image name before reading the other values.
            assertTrue(TestEnvironment.waitFor(() -> UserService.getInstance().getAvatarImageName(UserService.getInstance().getUser().getId()) != null, 10));
            // Invalidates the user data so the getters that follow reflect what the close request
            // stored.
            UserService.getInstance().invalidateUserDb();
            assertEquals("Prefs Tester", UserService.getInstance().getSettings().getName());
            assertEquals("Sweden", UserService.getInstance().getSettings().getCountry());
            assertTrue(UserService.getInstance().getSettings().getAnonymous());
            // Choice index 3 is the fourth entry and getWorkers reports 4, so the list starts at
            // one worker: index i stands for i + 1.
            assertEquals(4, SettingsGeneralController.getWorkers());
            // The same close request also closed the dialog, so no showing stage has this title
            // any more.
            assertNull(stage(title));
        }
        finally {
            SettingsService.getInstance().addSetting("instances", workersBefore);
        }
    }

    @Test
    void tooLargeAvatarIsRefusedAndABrokenChoiceReportsUnableToStore() throws Exception {
        // A separate account keeps the refused avatar and the failed save away from the shared
        // account; the finally block logs the shared account back in.
        TestEnvironment.login("prefsrules@example.org");
        try {
            String title = "Preferences rules";
            SettingsController settings = openPreferences(title);
            File big = png(10, 10);
            // Overwrites the image with 2,000,001 zero bytes, enough for the avatar size check to
            // refuse the file with the 2mb message.
            Files.write(big.toPath(), new byte[2_000_001]);
            TestEnvironment.onFx(() -> {
                general(settings).selectAvatar(big, true);
                return null;
            });
            awaitMessageAndClose("Maxsize of 2mb exceeded, please pick another");
            // With the newContent choice cleared there is nothing to store for it, so the save
            // triggered by the close request reports Unable to store settings.
            TestEnvironment.onFx(() -> {
                ((ChoiceBox<String>) node(title, "newContent")).getSelectionModel().clearSelection();
                return null;
            });
            requestClose(title);
            awaitMessageAndClose("Unable to store settings");
        }
        finally {
            TestEnvironment.login(USER);
        }
    }

    // ------------------------------------------------------------------ job 85

    /** Records the tree refreshes that the interface tab asks for. */
    public static class TreeRefreshes {
        /**
         * A CopyOnWriteArrayList lets the test read the list while message deliveries add to it.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();

        /**
         * Subscribes this method to refresh_tree messages once the object is registered with
         * MessagingService.
         */
        @Message(type = "refresh_tree")
        public void refreshed(Object event) {
            events.add(event);
        }
    }

    @Test
    void interfaceTreeSectionsApplyAtOnce() throws Exception {
        String title = "Preferences interface";
        // Sets pane mode two only when no mode is set, leaving one set elsewhere untouched.
        if (GlobalRepoService.getPaneMode() == null) {
            GlobalRepoService.getInstance().put("panemode", "two");
        }
        TreeRefreshes refreshes = new TreeRefreshes();
        // Registered before the dialog opens, so a refresh caused by the first change can't be
        // missed.
        MessagingService.getInstance().register(refreshes);
        openPreferences(title);
        // Remembers the current ports so the finally block can put them back; the later assert
        // expects the pair's right value to follow the audio field.
        Pair<Integer, Integer> ports = U64Service.getInstance().getStreamalotAudioAndVideoPorts();
        try {
            // Tab 2 holds the device port fields and tab 4 the tree and progress bar options; the
            // video field is emptied and the audio field set to the stored right port plus 5, then
            // archives is toggled and progressbarExpanded ticked.
            TestEnvironment.onFx(() -> {
                // A port field that isn't a number on the Device tab keeps its stored port and stops no save.
                ((TabPane) stage(title).getScene().getRoot()).getSelectionModel().select(2);
                ((RadioButton) node(title, "streamalotManualPort")).fire();
                ((TextField) node(title, "streamalotVideoValue")).setText("");
                ((TextField) node(title, "streamalotAudioValue")).setText(String.valueOf(ports.getRight() + 5));
                ((TabPane) stage(title).getScene().getRoot()).getSelectionModel().select(4);
                ((CheckBox) node(title, "archives")).fire();
                ((CheckBox) node(title, "progressbarExpanded")).setSelected(true);
                return null;
            });
            // Toggling the archives box applies at once: tree_installations is gone from the tree
            // areas before any close request.
            assertFalse(MainTreeUtil.getTreeAreas().contains("tree_installations"));
            // The same change publishes refresh_tree, which the registered recorder receives
            // within the wait limit.
            assertTrue(TestEnvironment.waitFor(() -> !refreshes.events.isEmpty(), 10));
            requestClose(title);
            assertTrue(SettingsService.getInstance().getSettingBoolean("pbar_default_expanded", false));
            // The empty video field keeps its stored port while the new audio value is saved: left
            // unchanged, right raised by 5.
            assertEquals(Pair.of(ports.getLeft(), ports.getRight() + 5), U64Service.getInstance().getStreamalotAudioAndVideoPorts());
        }
        finally {
            // Restores auto-configuration, the original ports and both settings whether or not the
            // assertions passed.
            U64Service.getInstance().setAutoConfStreamalot(true);
            U64Service.getInstance().setStreamalotAudioAndVideoPorts(ports.getLeft(), ports.getRight());
            SettingsService.getInstance().addSetting("tree_installations", true);
            SettingsService.getInstance().addSetting("pbar_default_expanded", false);
        }
        // Checked after the finally block: writing tree_installations back as true brings the tree
        // area back.
        assertTrue(MainTreeUtil.getTreeAreas().contains("tree_installations"));
    }

    // ------------------------------------------------------------------ job 86

    /** Collects the sound warnings: a probe sound is missing, so playing it is logged. */
    static class Warnings extends AppenderSkeleton {
        /**
         * Read by the polling check while the logging system appends to it, hence the
         * copy-on-write list.
         */
        final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        protected void append(LoggingEvent event) {
            // Keeps the message after parameter substitution, which is where the name of the
            // missing sound file appears.
            messages.add(event.getRenderedMessage());
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            // No layout is needed because only the rendered message is read.
            return false;
        }
    }

    @Test
    void soundTogglesDecideWhichSoundsPlay() throws Exception {
        String title = "Preferences sound";
        Warnings warnings = new Warnings();
        // Attaches to the ImageResolveService logger, where the warning for a missing sound file
        // is logged.
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(ImageResolveService.class);
        logger.addAppender(warnings);
        // Both toggles start off, so the first two sounds played must stay silent.
        ComponentSettingService.getInstance().setPlayWelcomeSound(false);
        ComponentSettingService.getInstance().setNotificationSound(false);
        openPreferences(title);
        try {
            TestEnvironment.onFx(() -> {
                ((TabPane) stage(title).getScene().getRoot()).getSelectionModel().select(3);
                return null;
            });
            // The "play_sound" consumer, called as MessagingService calls it.
            SoundService.getInstance().playSound("stay_silenced");
            SoundService.getInstance().playSound("notification_silenced");
            TestEnvironment.onFx(() -> {
                ((CheckBox) node(title, "welcomeSound")).fire();
                ((CheckBox) node(title, "notificationSound")).fire();
                return null;
            });
            // Firing each box turned its setting on straight away, without closing the dialog.
            assertTrue(ComponentSettingService.getInstance().getPlayWelcomeSound());
            assertTrue(ComponentSettingService.getInstance().getNotificationSound());
            SoundService.getInstance().playSound("stay_heard");
            SoundService.getInstance().playSound("notification_heard");
            // Each played sound is missing and logs a warning naming its file, so two _heard.mp3
            // warnings mean both toggles let their sound play.
            assertTrue(TestEnvironment.waitFor(() -> warnings.messages.stream().filter(m -> m.contains("_heard.mp3")).count() == 2, 10));
            assertFalse(warnings.messages.stream().anyMatch(m -> m.contains("_silenced")));
        }
        finally {
            logger.removeAppender(warnings);
            ComponentSettingService.getInstance().setPlayWelcomeSound(false);
            ComponentSettingService.getInstance().setNotificationSound(false);
            // Turns both toggles back off and closes the dialog even when an assertion failed.
            requestClose(title);
        }
    }

    // ------------------------------------------------------------------ job 87

    @Test
    void clearCacheEmptiesTheCacheFolders() throws Exception {
        String title = "Preferences cache";
        // A probe file placed in the images folder that Clear cache is expected to remove.
        File cached = new File(PathService.getInstance().getImagesFolder(), "cached-probe.png");
        Files.write(cached.toPath(), new byte[]{1, 2, 3});
        openPreferences(title);
        TestEnvironment.onFx(() -> {
            button(title, "Clear cache").fire();
            return null;
        });
        // Clearing acts when the button fires, so the file is gone while the dialog is still open.
        assertFalse(cached.exists());
        requestClose(title);
    }

    // ------------------------------------------------------------------ job 88

    private static long visibleDots(String title) {
        // Counts ImageView nodes with an id starting with dot that are visible; the AQL guide
        // shows 14 and the one-page Folders guide shows 0.
        return stage(title).getScene().getRoot().lookupAll("ImageView").stream()
                .filter(n -> n.getId() != null && n.getId().startsWith("dot") && n.isVisible()).count();
    }

    @Test
    void guidesPageThroughAndClose() throws Exception {
        TestEnvironment.onFx(() -> {
            GuideService.getInstance().openAqlGuide(true);
            return null;
        });
        assertEquals(14L, TestEnvironment.onFx(() -> visibleDots("AQL Guide")));
        TestEnvironment.onFx(() -> {
            ButtonBase next = (ButtonBase) node("AQL Guide", "next");
            // Thirteen presses move from page 1 to page 14, each while the button still reads
            // Next; on the last page it reads Close and the next press closes the guide.
            for (int i = 0; i < 13; i++) {
                assertEquals("Next", next.getText());
                next.fire();
            }
            assertEquals("Close", next.getText());
            next.fire();
            return null;
        });
        assertNull(TestEnvironment.onFx(() -> stage("AQL Guide")));

        // The welcome guide's last page carries the Discord link (not followed here).
        TestEnvironment.onFx(() -> {
            GuideService.getInstance().openWelcomeGuide(true);
            // Four presses reach the last page of the welcome guide, where the final press below
            // closes it.
            for (int i = 0; i < 4; i++) {
                ((ButtonBase) node("Getting started", "next")).fire();
            }
            return null;
        });
        assertTrue(TestEnvironment.onFx(() -> stage("Getting started").getScene().getRoot().lookupAll(".label").stream()
                .anyMatch(n -> "Take me to Discord!".equals(((Labeled) n).getText()))));
        TestEnvironment.onFx(() -> {
            ((ButtonBase) node("Getting started", "next")).fire();
            return null;
        });
    }

    @Test
    void aVisitedGuideStaysClosedUntilTheGuideFlagsAreCleared() throws Exception {
        // Removes the visited flag so that the first open in this test shows the guide.
        SettingsService.getInstance().deleteSetting("guide_foldersVisited");
        TestEnvironment.onFx(() -> {
            GuideService.getInstance().openFoldersGuide(false);
            return null;
        });
        // One page: no dots, and the only button closes and records the visit.
        assertEquals(0L, TestEnvironment.onFx(() -> visibleDots("Folders")));
        TestEnvironment.onFx(() -> {
            ((ButtonBase) node("Folders", "next")).fire();
            // Opening again right after the visit was recorded finds the flag and shows nothing.
            GuideService.getInstance().openFoldersGuide(false);
            return null;
        });
        assertNull(TestEnvironment.onFx(() -> stage("Folders")));
        assertTrue(SettingsService.getInstance().hasLocalDBSetting("guide_foldersVisited"));
        // Clear Cache (Miscellaneous) removes the guide flags, so the guide shows again.
        SettingsService.getInstance().deleteSettingsWithPrefix("guide_");
        // With every guide_ setting removed, the same call shows the guide again.
        TestEnvironment.onFx(() -> {
            GuideService.getInstance().openFoldersGuide(false);
            return null;
        });
        assertNotNull(TestEnvironment.onFx(() -> stage("Folders")));
        TestEnvironment.onFx(() -> {
            ((ButtonBase) node("Folders", "next")).fire();
            return null;
        });
    }

    // ------------------------------------------------------------------ job 89

    private static String showText(Object content, String title) throws Exception {
        // Opens the file viewer with a File or an InputStream plus a heading, reads the text from
        // its systemlog text area, closes it with its Close button and returns the text.
        TestEnvironment.onFx(() -> GuiUtils2.showDialog(DialogProperties.newBuilder("view-file-from-disk.fxml")
                .constructorArgs(content, "Heading " + title).title(title).build()));
        return TestEnvironment.onFx(() -> {
            String text = ((TextArea) node(title, "systemlog")).getText();
            button(title, "Close").fire();
            return text;
        });
    }

    @Test
    void informationPagesShowTheirText() throws Exception {
        // The loghome system property names the system log file that the View log page reads.
        File log = new File(System.getProperty("loghome"));
        if (!log.isFile()) {
            // The local servers started logging before Main set the program's configuration.
            org.apache.log4j.xml.DOMConfigurator.configure(Main.class.getResource("log4j.xml"));
            // One INFO line makes the configured log file exist and gives the View log page an
            // INFO line to show.
            org.slf4j.LoggerFactory.getLogger(getClass()).info("System log opened by the test");
        }
        assertTrue(log.isFile(), "system log " + log);
        assertTrue(showText(log, "View log").contains("INFO"));
        assertTrue(showText(Main.class.getResourceAsStream("changelog.txt"), "Haxxing haxxing haxxing").contains("Changelog"));
        assertTrue(showText(Main.class.getResourceAsStream("credits.txt"), "Credits and thanx").contains("Credits"));

        // Backers: the client leaves out the last part of the list, and every backer is still named.
        List<String> backers = Arrays.asList(UserService.getInstance().getBackers());
        Set<String> donors = UserService.getInstance().getDonations().stream().map(d -> d.getName()).collect(Collectors.toSet());
        // The last backer is left out of the comparison, and the rest must equal the donor names
        // as sets, so neither order nor duplicates matter.
        assertEquals(donors, Set.copyOf(backers.subList(0, backers.size() - 1)));
        // Every donation date must be formatted as four digits, two and two, joined by dashes.
        assertTrue(UserService.getInstance().getDonations().stream().allMatch(d -> d.dateFormatted().matches("\\d{4}-\\d{2}-\\d{2}")));

        // About: release notes open in a text window; the outside links are not followed.
        TestEnvironment.onFx(() -> GuiUtils2.showDialog(DialogProperties.newBuilder("about-assembly64.fxml")
                .title("About test").params(Support.resolveApplicationController()).build()));
        TestEnvironment.onFx(() -> {
            // Release notes opens a window titled Releasenotes that uses the same systemlog text
            // area as the file viewer.
            button("About test", "Release notes").fire();
            return null;
        });
        assertTrue(TestEnvironment.onFx(() -> ((TextArea) node("Releasenotes", "systemlog")).getText().contains("Changelog")));
        TestEnvironment.onFx(() -> {
            button("Releasenotes", "Close").fire();
            // The release notes window is closed before the About window it was opened from.
            button("About test", "Close").fire();
            return null;
        });
    }

    // ------------------------------------------------------------------ job 90

    private static void sendFeedback(String title, String text) throws Exception {
        // The feedback dialog is built from its fxml name; its text goes into the systemlog text
        // area before Send is pressed.
        TestEnvironment.onFx(() -> GuiUtils2.showDialog(DialogProperties.newBuilder().fxml("feedback.fxml").title(title).build()));
        TestEnvironment.onFx(() -> {
            ((TextArea) node(title, "systemlog")).setText(text);
            button(title, "Send").fire();
            return null;
        });
    }

    @Test
    void feedbackIsSentAndAFailureIsNamed() throws Exception {
        sendFeedback("Submit feedback", "More blue please");
        awaitMessageAndClose("Feedback was sent");
        // A successful send also closes the feedback dialog.
        assertNull(TestEnvironment.onFx(() -> stage("Submit feedback")));
        // The backend keeps each received feedback as a string starting with the sender, followed
        // by the text.
        assertTrue(TestEnvironment.backend().feedback.stream().anyMatch(f -> f.startsWith(USER) && f.contains("More blue please")));

        // A session with the token expired-token makes the next send fail; the dialog must show
        // the failure message and still close.
        Support.putSessionInfo("expired-token", USER);
        try {
            sendFeedback("Submit feedback again", "Lost");
            awaitMessageAndClose("Could not send feedback, please try again!");
            assertNull(TestEnvironment.onFx(() -> stage("Submit feedback again")));
        }
        finally {
            // Logs the shared account back in so later tests don't run with the failing session.
            TestEnvironment.login(USER);
        }
    }
}
