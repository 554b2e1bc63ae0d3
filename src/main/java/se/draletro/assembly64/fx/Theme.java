package se.draletro.assembly64.fx;

/**
 * The user's theme; getTheme() is the setting value and the image sub-folder name.
 */
public enum Theme {
	DARK("dark"), LIGHT("light");

	private final String theme;

	Theme(String theme) {
		this.theme = theme;
	}

	public String getTheme() {
		return theme;
	}

	/**
	 * Matches the setting value or the name, ignoring case; anything else is DARK.
	 */
	public static Theme fromString(String value) {
		for (Theme t : values()) {
			if (t.theme.equalsIgnoreCase(value) || t.name().equalsIgnoreCase(value)) {
				return t;
			}
		}
		return DARK;
	}
}
