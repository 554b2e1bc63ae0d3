/*
 * Remembers window positions keyed by FXML name (without ".fxml") and persists each one in the
 * settings store as a "windowlocation_<name>" entry holding "x;y". The constructor loads saved
 * entries into a static map, and getComponentLocation and setComponentLocation read and write that
 * map. setComponentLocation also writes through to SettingsService. A "reset_screen_location"
 * message clears both the map and the stored entries.
 */
package se.draletro.assembly64.service;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.model.event.Message;

/**
 * Keeps track of all windows positions.
 * Registers itself with the messaging service when created.
 */
public class ScreenLocationService {

    private Logger LOGGER = LoggerFactory.getLogger(ScreenLocationService.class);

    private static ScreenLocationService instance;
    private static Map<String, Pair<Double, Double>> componentLocation = new HashMap<String, Pair<Double, Double>>();

    private SettingsService settingsService;

    private ScreenLocationService() {
        // Registering with MessagingService is what routes "reset_screen_location" messages to the
        // @Message method below.
        MessagingService.getInstance().register(this);
        this.settingsService = SettingsService.getInstance();

        // Each key has its 15-character "windowlocation_" prefix cut off. A value such as
        // "120.0;45.0" becomes (120.0, 45.0). An entry that fails to parse is logged and skipped,
        // so it cannot stop loading.
        this.settingsService.getSettingSubset("windowlocation_").entrySet().forEach(item -> {
            try {
                String key = item.getKey().substring(15);
                String[] val = item.getValue().split(";");
                componentLocation.put(key, Pair.of(Double.valueOf(val[0]), Double.valueOf(val[1])));
            } catch (Exception e) {
                LOGGER.error("Unable to parse location {}", e.getMessage());
            }
        });
    }

    public static ScreenLocationService getInstance() {
        if (instance == null) {
            instance = new ScreenLocationService();
        }
        return instance;
    }

    /**
     * Both lookup and storage go through this, so "main.fxml" and "main" refer to the same entry.
     */
    private static String removeFmxlSuffix(String fxml) {
        return StringUtils.removeEnd(fxml, ".fxml");
    }

    public Pair<Double, Double> getComponentLocation(String fxml) {
        return getComponentLocation(fxml, false);
    }

    /**
     * Returns (-1, -1) for a window with no saved position. Unless the check is skipped, a saved
     * position is tested against the primary screen's visual bounds.
     */
    public Pair<Double, Double> getComponentLocation(String fxml, boolean skipScreenValidity) {
        String key = removeFmxlSuffix(fxml);
        if (ScreenLocationService.componentLocation.containsKey(key)) {
            Pair<Double, Double> location = ScreenLocationService.componentLocation.get(key);
            if (skipScreenValidity) {
                // Skip the check against the primary screen bounds
                return location;

            } else {
                Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
                // Example on a 1920x1080 visual area: x must lie in 0..1900 and y in 0..1100. So
                // (1910, 50) or (50, -3) comes back as (10, 10). The stored value is left
                // unchanged.
                if (location.getLeft() < 0 || location.getLeft() > (primaryScreenBounds.getWidth() - 20) ||
                        location.getRight() < 0 || location.getRight() > (primaryScreenBounds.getHeight() + 20)) {
                    LOGGER.info("Window {} out of bounds,resetting", fxml);
                    return Pair.of(10.0, 10.0);
                }
                return location;
            }
        }

        return Pair.of(-1.0, -1.0);
    }

    public void setComponentLocation(String fxml, Double x, Double y) {
        setComponentLocation(fxml, x, y, false);
    }

    public void setComponentLocation(String fxml, Double x, Double y, boolean sync) {
        ScreenLocationService.componentLocation.put(removeFmxlSuffix(fxml), Pair.of(x, y));
        // Double.toString gives the "x;y" text the constructor parses back. The sync flag is
        // passed through, choosing a blocking or background settings write.
        this.settingsService.addSetting("windowlocation_" + removeFmxlSuffix(fxml), x + ";" + y, sync);
    }

    @Message(type = "reset_screen_location")
    public void ___consumeScreenLocationReset() {
        // Clearing memory as well as settings makes windows fall back to the "no saved position"
        // result straight away, without a restart.
        componentLocation.clear();
        settingsService.deleteSettingsWithPrefix("windowlocation_");
        FlashNotificationSupport.flashNotificationTextOk("Windowlocations are now back to default");
    }

}
