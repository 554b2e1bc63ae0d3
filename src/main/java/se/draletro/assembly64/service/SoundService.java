/*
 * Plays a sound resource when a "play_sound" message arrives, using the component settings to
 * decide whether to play and passing the file name on to ImageResolveService.
 */
package se.draletro.assembly64.service;

import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.model.event.Message;

public class SoundService {

    public static final String STAY = "stay";

    public static final String MP_3 = ".mp3";

    public static final String DOT = ".";

    private static SoundService instance;

    private ComponentSettingService componentSettingService;

    public static SoundService getInstance() {
        if (instance == null) {
            instance = new SoundService();
        }
        return instance;
    }

    /**
     * Registration with MessagingService happens only here, so messages reach this service only
     * after getInstance has been called.
     */
    private SoundService() {
        MessagingService.getInstance().register(this);
        componentSettingService = ComponentSettingService.getInstance();
    }

    // Startup sounds (prefixed "stay") depend on the welcome sound flag,
    // all other sounds on the notification sound flag.

    @Message(type = "play_sound")
    public void playSound(String sound) {
        if (sound.startsWith(STAY)) {
            if (!this.componentSettingService.getPlayWelcomeSound()) {
                return;
            }
            execute(sound);
            return;
        }
        if (this.componentSettingService.getNotificationSound()) {
            execute(sound);
        }

    }

    /**
     * A name without any dot gets ".mp3" appended, so "click" plays "click.mp3", while "alert.wav"
     * is passed unchanged.
     */
    private void execute(String sound) {
        if (sound.contains(DOT)) {
            ImageResolveService.getInstance().play(sound);
        } else {
            ImageResolveService.getInstance().play(sound + MP_3);
        }

    }
}
