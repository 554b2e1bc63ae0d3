/*
 * Builds the settings window in code. Each settings area is a tab whose content comes from its own
 * FXML, and each tab's controller is kept in a field. When the selected tab changes, the new tab's
 * controller is found by the tab title and its "activate" method is called by name. Closing the
 * window tells the controllers to save. init needs an existing stage, because it sets the close
 * handler and replaces the stage's scene.
 */
package se.draletro.assembly64.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.BaseTabGuiController;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class SettingsController extends BaseGuiController {

    /**
     * Tab titles are also the keys that getController switches on, so a tab's text must match one
     * of these constants. EMULATOR is not used by any tab here.
     */
    public static final String GENERAL = "General";
    public static final String SIDIFY = "Sidify";
    public static final String EMULATOR = "Emulator";
    public static final String DEVICE = "Device";
    public static final String SOUND = "Sound";
    public static final String INTERFACE="Interface";

    private SettingsGeneralController settingsGeneralController;
    private SidifySettingsController sidifySettingsController;
    private SettingsDeviceController settingsDeviceController;
    private SettingsInterfaceController settingsInterfaceController;
    private SettingsSoundController settingsSoundController;

    public void init() {
        // The general, sidify, device and interface controllers save on the window's close
        // request, not when the user switches tabs.
        getStage().setOnCloseRequest(evt -> {
            settingsGeneralController.save();
            sidifySettingsController.save();
            settingsDeviceController.save();
            settingsInterfaceController.save();
        });

        // tabs/scene
        TabPane pane = new TabPane();
        // Tabs cannot be closed, so every tab stays mapped to its controller.
        pane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // main-view
        Tab mainSettingsTab = new Tab();
        mainSettingsTab.setText(GENERAL);
        // initFxml's result is cast to the expected controller type; if the FXML declares a
        // different controller, a ClassCastException is thrown here.
        settingsGeneralController = (SettingsGeneralController) GuiUtils2.initFxml("settings-general-view.fxml");
        pane.getTabs().add(mainSettingsTab);
        mainSettingsTab.setContent(settingsGeneralController.getRoot());

        // sidify-view
        Tab sidifySettingsTab = new Tab();
        sidifySettingsTab.setText(SIDIFY);
        sidifySettingsController = (SidifySettingsController) GuiUtils2.initFxml("settings-sidify-view.fxml");
        pane.getTabs().add(sidifySettingsTab);
        sidifySettingsTab.setContent(sidifySettingsController.getRoot());


        // u64-view
        Tab u64SettingsTab = new Tab();
        u64SettingsTab.setText(DEVICE);
        settingsDeviceController = (SettingsDeviceController) GuiUtils2.initFxml("settings-ultimate-view.fxml");
        pane.getTabs().add(u64SettingsTab);
        u64SettingsTab.setContent(settingsDeviceController.getRoot());

        // sound-view
        Tab u64SoundsTab = new Tab();
        u64SoundsTab.setText(SOUND);
        settingsSoundController = (SettingsSoundController) GuiUtils2.initFxml("settings-sound-view.fxml");
        pane.getTabs().add(u64SoundsTab);
        u64SoundsTab.setContent(settingsSoundController.getRoot());

        // interface-view
        Tab interfaceTab = new Tab();
        interfaceTab.setText(INTERFACE);
        settingsInterfaceController = (SettingsInterfaceController) GuiUtils2.initFxml("settings-interface-view.fxml");
        pane.getTabs().add(interfaceTab);
        interfaceTab.setContent(settingsInterfaceController.getRoot());

        // special stylesheet
        Scene s = new Scene(pane);
        GuiUtils2.styleScene2(s);
        getStage().setScene(s);

        // The listener fires only when the selection changes, so the tab shown first when the
        // window opens gets no activate call from here.
        pane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> ov, Tab from, Tab to) {
                // "to" is the newly selected tab, and its controller is found through
                // getController.
                ExecutorUtil.invokeMethodSilentlyNoArgs(getController(to),"activate");
            }
        });
    }

    /**
     * Maps a tab back to its controller by its title; a title not listed here throws
     * IllegalArgumentException.
     */
    private BaseTabGuiController getController(Tab tab) {
        switch(tab.getText()) {
            case GENERAL: return settingsGeneralController;
            case SIDIFY: return sidifySettingsController;
            case DEVICE: return settingsDeviceController;
            case INTERFACE: return settingsInterfaceController;
            case SOUND: return settingsSoundController;
        }
        throw new IllegalArgumentException("Nonregistered tab:"+tab.getText());
    }
}
