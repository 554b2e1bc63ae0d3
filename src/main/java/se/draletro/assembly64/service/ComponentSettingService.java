/*
 * Gives typed getters and setters over SettingsService for component-specific options, each
 * pairing a fixed key with a default returned while the key is unset. Booleans are stored as
 * booleans. Integer settings are stored as strings and read back through getSettingInteger. The
 * extract style is stored as its style string and parsed back with EXTRACT_STYLE.fromString. A
 * single instance is created eagerly and reached through getInstance.
 */
package se.draletro.assembly64.service;

import se.draletro.assembly64.Support;

/**
 * For specifics like styles, settings that are component specific
 *
 */
public class ComponentSettingService {
	
	/**
	 * Key for the maximum filename length in exports; the getter's default is 64.
	 */
	private static final String SIDEXPORT_FILENAME_LENGTH = "exportlength";

	private static final String SHOW_PRESERVER_DATA = "preserver_data";
	
	/**
	 * Created at class initialization, so SettingsService.getInstance() runs as soon as this class
	 * is first used.
	 */
	private static ComponentSettingService instance = new ComponentSettingService();

	
	private SettingsService settingsService;
	
	public static ComponentSettingService getInstance() {
		return instance;
	}
	
	private ComponentSettingService() {
		settingsService = SettingsService.getInstance();
	}
	
	public Support.EXTRACT_STYLE getExtractStyle() {
		// Falls back to ORIGINAL's style string when unset, so fromString always receives a value.
		return Support.EXTRACT_STYLE.fromString(settingsService.getSetting("extract_style", Support.EXTRACT_STYLE.ORIGINAL.getStyle()));
	}		

	
	public boolean getPreserverAlwaysLaunchInEmulator() {
		return settingsService.getSettingBoolean("preserverAlwaysLaunchInEmulator", true);
	}
	
	public void setPreserverAlwaysLaunchInEmulator(boolean state) {
		settingsService.addSetting("preserverAlwaysLaunchInEmulator", state);
	}

	public boolean getShowSysline() {
		return settingsService.getSettingBoolean("fileview_with_sysline", false);
	}
	
	public void setShowSysline(boolean state) {
		settingsService.addSetting("fileview_with_sysline", state);
	}
	
	public boolean getPlayWelcomeSound() {
		return settingsService.getSettingBoolean("play_welcome", false);
	}
	
	public void setPlayWelcomeSound(boolean state) {
		settingsService.addSetting("play_welcome", state);
	}
	
	public void setNotificationSound(boolean state) {
		settingsService.addSetting("notification_sound", state);
	}
	
	public boolean getNotificationSound() {
		return settingsService.getSettingBoolean("notification_sound", false);
	}
	
	public void setStanActive(boolean state) {
		settingsService.addSetting("stan_active", state);
	}
	
	public boolean isStanActive() {
		// Defaults to true, so this feature is on until explicitly turned off.
		return settingsService.getSettingBoolean("stan_active", true);
	}

	public void setExtractStyle(Support.EXTRACT_STYLE style) {
		settingsService.addSetting("extract_style", style.getStyle());
	}	
	
	public Boolean getConvertToD64() {
		// Returned boxed, unlike the other boolean getters; the default is FALSE.
		return settingsService.getSettingBoolean("converttod64", Boolean.FALSE);
	}
	
	public void setConvertToD64(Boolean state) {
		settingsService.addSetting("converttod64", state);		
	}

	public void setShowPreserverInfo(Boolean state) {
		settingsService.addSetting(SHOW_PRESERVER_DATA, state);
	}
	
	public boolean getShowPreserverInfo() {
		return settingsService.getSettingBoolean(SHOW_PRESERVER_DATA, false);
	}

	public void setMaxFilenameLengthForExport(Integer length) {
		// Stored as text; a null length is stored as the string "null" because
		// String.valueOf(Object) is used.
		settingsService.addSetting(SIDEXPORT_FILENAME_LENGTH, String.valueOf(length));
	}
	
	public Integer getMaxFilenameLengthForExport() {
		return settingsService.getSettingInteger(SIDEXPORT_FILENAME_LENGTH, 64);
	}

	public void setIncludeTrackNoInExport(Boolean state) {
		settingsService.addSetting("includetrackno", state);
	}
	
	public boolean getIncludeTrackNoInExport() {
		return settingsService.getSettingBoolean("includetrackno",Boolean.TRUE);
	}
	
	public Integer getMaxTrackPerFolderInExport() {
		// The key is "maxsongsperfolder", shared with setMaxTracksPerFolderInExport; 999 is
		// returned while unset.
		return settingsService.getSettingInteger("maxsongsperfolder", 999);
	}
	
	public void setMaxTracksPerFolderInExport(Integer maxTracks) {
		settingsService.addSetting("maxsongsperfolder", String.valueOf(maxTracks));
	}
	
}
