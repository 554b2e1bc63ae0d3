/*
 * Shows the tree section checkboxes, a progress bar default and two pane width sliders, all read
 * from SettingsService in init(). init() must run before any other method, since it sets the
 * service fields and reads the pane mode. Width changes are stored under
 * LeftMainTreeControllerWidth and CenterMainTreeControllerWidth and followed by updateView, which
 * reapplies the main layout. The pane mode, read once in init, decides whether activate() and
 * save() send pane switch signals.
 */
package se.draletro.assembly64.fx;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.image.ImageView;

import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.model.BaseTabGuiController;
import se.draletro.assembly64.model.event.RefreshTreeEvent;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.UserService;

/**
 * Interface tab. Tree section checkboxes are stored on each toggle, pane widths when a slider value
 * changes outside a drag or a drag ends, and save() only stores the progress bar flag.
 */
public class SettingsInterfaceController extends BaseTabGuiController {

    @FXML
    private CheckBox favorites;

    @FXML
    private CheckBox publicCollections;

    @FXML
    private CheckBox privateFolders;

    @FXML
    private CheckBox latestReleases;

    @FXML
    private CheckBox devices;

    @FXML
    private CheckBox emulators;

    @FXML
    private CheckBox archives;

    @FXML
    private CheckBox progressbarExpanded;

    private UserService userService;

    private SettingsService settingsService;
    /**
     * Fallback width when no width is stored, and the value both sliders return to on reset.
     */
    public static final int DEFAULT_VALUE = 400;

    @FXML
    private Slider leftPaneSlider;
    @FXML
    private Slider centerPaneSlider;
    @FXML
    private ImageView imgView;
    @FXML
    private Label leftPaneLabel;
    @FXML
    private Label centerPaneLabel;

    private int initialLeftWidth;
    private int initialCenterWidth;
    private String currentPaneView;
    private boolean change;

    public void init() {
        this.userService = UserService.getInstance();
        this.settingsService = SettingsService.getInstance();

        // The progress bar flag defaults to false when unset, and each tree flag below defaults to
        // true.
        progressbarExpanded.setSelected(settingsService.getSettingBoolean("pbar_default_expanded", Boolean.FALSE));

        favorites.setSelected(settingsService.getSettingBoolean("favourites", Boolean.TRUE));

        publicCollections.setSelected(settingsService.getSettingBoolean("tree_publicCollections", Boolean.TRUE));

        privateFolders.setSelected(settingsService.getSettingBoolean("tree_privateFolders", Boolean.TRUE));

        latestReleases.setSelected(settingsService.getSettingBoolean("tree_latestReleases", Boolean.TRUE));

        emulators.setSelected(settingsService.getSettingBoolean("tree_emulators", Boolean.TRUE));

        devices.setSelected(settingsService.getSettingBoolean("tree_devices", Boolean.TRUE));

        // The archives box is stored under the "tree_installations" key.
        archives.setSelected(settingsService.getSettingBoolean("tree_installations", Boolean.TRUE));

        // A stored width outside 200 to 1000 is clamped by the slider when set below, while the
        // label shows the stored number unchanged.
        leftPaneSlider.setMin(200.0);
        leftPaneSlider.setMax(1000.0);
        centerPaneSlider.setMin(200.0);
        centerPaneSlider.setMax(1000.0);

        initialLeftWidth = SettingsService.getInstance().getSettingInteger("LeftMainTreeControllerWidth", DEFAULT_VALUE);
        leftPaneSlider.setValue(initialLeftWidth);
        leftPaneLabel.setText(String.valueOf(initialLeftWidth));
        initialCenterWidth = SettingsService.getInstance().getSettingInteger("CenterMainTreeControllerWidth", DEFAULT_VALUE);
        centerPaneSlider.setValue(initialCenterWidth);
        centerPaneLabel.setText(String.valueOf(initialCenterWidth));

        // The second parameter is the old valueChanging value, so true means a drag has just
        // ended. The width is then stored and the layout reapplied.
        leftPaneSlider.valueChangingProperty().addListener((observableValue, stopped, moving) -> {
            if(stopped) {
                int val = (int)leftPaneSlider.getValue();
                leftPaneLabel.setText(String.valueOf(val));
                SettingsService.getInstance().addSetting("LeftMainTreeControllerWidth", val);
                updateView();
            }
        });
        // Labels track the value live during a drag. During a drag the width is stored only when
        // the drag ends; other value changes (track clicks, keys) are stored at once.
        leftPaneSlider.valueProperty().addListener((val, oldVal, newVal) -> {
            leftPaneLabel.setText(String.valueOf(newVal.intValue()));
            if(!leftPaneSlider.isValueChanging()) {
                SettingsService.getInstance().addSetting("LeftMainTreeControllerWidth", newVal.intValue());
                updateView();
            }
        });
        // Follows the same live-label and store-unless-dragging rule as the left slider.
        centerPaneSlider.valueProperty().addListener((val, oldVal, newVal) -> {
            centerPaneLabel.setText(String.valueOf(newVal.intValue()));
            if(!centerPaneSlider.isValueChanging()) {
                SettingsService.getInstance().addSetting("CenterMainTreeControllerWidth", newVal.intValue());
                updateView();
            }
        });
        centerPaneSlider.valueChangingProperty().addListener((observableValue, stopped, moving) -> {
            if(stopped) {
                int val = (int)centerPaneSlider.getValue();
                centerPaneLabel.setText(String.valueOf(val));
                SettingsService.getInstance().addSetting("CenterMainTreeControllerWidth", val);
                updateView();
            }
        });
        // Read once, so activate and save act on the mode as it was at init time.
        currentPaneView = GlobalRepoService.getInstance().getPaneMode();

    }

    /**
     * When that mode is "two", showing this tab sends "3pane_switch", and save later sends
     * "2pane_switch".
     */
    public void activate() {
        if(currentPaneView.equals("two")) {
            MessagingService.getInstance().sendSignal("3pane_switch");
        }
    }

    /**
     * Called after each stored width change to reapply the "main" layout with fixed arguments.
     */
    private void updateView() {
        TentacleLayoutManager.getInstance().activateLayoutAndResolveLatMainState(
                "main",
                "{{resolve}}-paneview",
                "viewType",
                "big");
    }

    public void __resetToDefaults() {
        set(DEFAULT_VALUE, DEFAULT_VALUE);
    }

    /**
     * Setting a slider value also fires its value listener, which stores the width and reapplies
     * the layout when the value changes. Together with the explicit stores below, one reset can
     * write each width more than once and call updateView up to three times.
     */
    private void set(int left, int center) {
        leftPaneSlider.setValue(left);
        centerPaneSlider.setValue(center);
        leftPaneLabel.setText(String.valueOf(left));
        centerPaneLabel.setText(String.valueOf(center));
        SettingsService.getInstance().addSetting("LeftMainTreeControllerWidth", left);
        SettingsService.getInstance().addSetting("CenterMainTreeControllerWidth", center);
        updateView();
    }

    /**
     * Only the progress bar flag is stored here, since tree flags and widths were stored as they
     * changed; always returns true.
     */
    public boolean save() {

        settingsService.addSetting("pbar_default_expanded", progressbarExpanded.isSelected());

        if(currentPaneView.equals("two")) {
            MessagingService.getInstance().sendSignal("2pane_switch");
        }
        return true;
    }

    /**
     * Stores one tree flag and publishes a "refresh_tree" event carrying a true flag.
     */
    private void storeSetting(String key, Boolean val) {
        change = false;
        settingsService.addSetting(key, val);
        MessagingService.getInstance().publish("refresh_tree", new RefreshTreeEvent(true));
    }

    public void publicCollections() {
        storeSetting("tree_publicCollections", publicCollections.isSelected());
    }

    public void privateFolders() {
        storeSetting("tree_privateFolders", privateFolders.isSelected());
    }

    public void latestReleases() {
        storeSetting("tree_latestReleases", latestReleases.isSelected());
    }

    public void devices() {
        storeSetting("tree_devices", devices.isSelected());
    }

    public void archives() {
        storeSetting("tree_installations", archives.isSelected());
    }

    /**
     * Stored under "favourites", without the tree_ prefix the other flags use.
     */
    public void favourites() {
        storeSetting("favourites", favorites.isSelected());
    }

    public void emulators() {
        storeSetting("tree_emulators", emulators.isSelected());
    }
}
