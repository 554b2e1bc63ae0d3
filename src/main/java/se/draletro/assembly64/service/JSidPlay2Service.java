/*
 * Builds one jsidplay2 Player from an IniConfig set up for looped playback and hands out both
 * through a lazily created singleton, so every caller shares the same player and config.
 */
package se.draletro.assembly64.service;

import libsidplay.common.ChipModel;

import sidplay.Player;
import sidplay.ini.IniConfig;

public class JSidPlay2Service {

    private static final int MAX_PLAYLENGTH = 600;
    private IniConfig config;
    private Player player;
    private SettingsService settingsService;
    private static JSidPlay2Service instance;

    private JSidPlay2Service() {
        settingsService = SettingsService.getInstance();

        config = new IniConfig(true);
        config.getSidplay2Section().setLoop(true);
        config.getSidplay2Section().setDefaultPlayLength(MAX_PLAYLENGTH);

        // The sidmodel setting selects the user chip: "8580" picks MOS8580, "6581" picks MOS6581,
        // and any other value, including the default AUTO, picks ChipModel.AUTO.
        if(settingsService.getSetting("sidmodel", "AUTO").equals("8580")) {
            config.getEmulationSection().setUserSidModel(ChipModel.MOS8580);
        } else if(settingsService.getSetting("sidmodel").equals("6581")) {
            config.getEmulationSection().setUserSidModel(ChipModel.MOS6581);
        } else {
            config.getEmulationSection().setUserSidModel(ChipModel.AUTO);
        }

        config.getEmulationSection().setDefaultSidModel(ChipModel.MOS8580);
        // 64 * 1024 gives a buffer size of 65536.
        config.getAudioSection().setBufferSize(64 * 1024);
        config.getSidplay2Section().setFadeInTime(0);
        config.getSidplay2Section().setFadeOutTime(2);
        player = new Player(config);
    }

    public static JSidPlay2Service getInstance() {
        if (instance == null) {
            instance = new JSidPlay2Service();
        }
        return instance;
    }

    public Player getPlayer() {
        return player;
    }

    public IniConfig getConfig() {
        return config;
    }
}
