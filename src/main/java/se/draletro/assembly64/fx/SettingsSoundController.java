/*
 * Loads the welcome and notification sound flags into two checkboxes in init(), which must run
 * first. Each flag is written through ComponentSettingService as soon as its box is toggled.
 */
package se.draletro.assembly64.fx;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;

import se.draletro.assembly64.model.BaseTabGuiController;
import se.draletro.assembly64.service.ComponentSettingService;
import se.draletro.assembly64.service.SettingsService;

public class SettingsSoundController extends BaseTabGuiController {

    @FXML
    private CheckBox welcomeSound;

    @FXML
    private CheckBox notificationSound;

    private SettingsService settingsService;

    private ComponentSettingService componentSettingService;

    public void init() {
        this.settingsService = SettingsService.getInstance();
        this.componentSettingService = ComponentSettingService.getInstance();
        welcomeSound.setSelected(componentSettingService.getPlayWelcomeSound());
        notificationSound.setSelected(componentSettingService.getNotificationSound());
    }

    public void welcomeSound() {
        componentSettingService.setPlayWelcomeSound(welcomeSound.isSelected());
    }

    public void notificationSound() {
        componentSettingService.setNotificationSound(notificationSound.isSelected());
    }

    /**
     * Nothing is left to store, since toggles are written at once, so this always returns true.
     */
    public boolean save() {
        return true;
    }

}
