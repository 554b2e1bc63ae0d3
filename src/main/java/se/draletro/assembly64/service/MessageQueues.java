/*
 * Holds only public string constants that name messages or events, with no logic. All sixty values
 * are distinct. A constant's name does not always match its value, so search for the value when
 * tracing a message.
 */
package se.draletro.assembly64.service;

/**
 * Every field is a compile-time constant, so Java copies its value into each class that references
 * it; a changed value takes effect there only after those classes are recompiled.
 */
public class MessageQueues {

	/**
	 * This is the only camelCase value; the rest are lowercase with underscores.
	 */
	public static final String ADD_DISK_TO_CREATED_IMAGES_EVENT = "addDiskToCreatedImagesEvent";
	public static final String CHAT_CONNECT_EVENT = "chat_connect";
	public static final String CHAT_DISCONNECT_EVENT = "chat_disconnect";
	public static final String CLEAR_CACHED_ARTIFACTS_EVENT = "clear_cached_artifacts_event";
	public static final String SHIFT_PRESSED = "shift_pressed";
	public static final String STOP_DUE_TO_DRAG_DETECT = "stop_due_to_drag";

	public static final String CONTENT_COLLECTION_EVENT = "content_collection_event";
	public static final String REFRESH_ARTIFACTS_EVENT = "refresh_artifacts_event";
	public static final String CREATE_DISK_EVENT = "create_disk_event";
	/**
	 * The value does not repeat the constant's name, and it is the string, not the name, that
	 * identifies the message.
	 */
	public static final String LATEST_ITEM_ENABLE_HIGHLIST_EVENT = "hightlight_event";
	public static final String LAUNCH_FILE_FROM_SEARCH_RESULT = "launch_file_from_search_result";
	public static final String PLAYLIST_MODIFIED = "playlist_modified";

	public static final String PUBLIC_CHAT_MESSAGE_EVENT = "public_chat_message";

	public static final String REFRESH_EMULATOR_TREE_EVENT = "refresh_emulator_tree";
	/**
	 * Here too the value differs from the name and ends at refresh_sidify.
	 */
	public static final String REFRESH_SIDIFY_TREE_EVENT = "refresh_sidify";
	public static final String STOP_SIDIFY_PLAYER_EVENT = "stop_sidify";
	public static final String RELOAD_NEWS_EVENT = "reload_news";
	public static final String USERS_ONLINE_EVENT = "users_online";
	public static final String UNREAD_NEWS_BADGES_EVENT = "unread_news_badges";
	public static final String UNREAD_CHAT_BADGES_EVENT = "unread_chat_badges";
	public static final String ULTIMATE_KEY_PRESSED_EVENT = "ultimate_key_pressed";

	public static final String ULTIMATE_SIDIFY_SETTINGS_EVENT = "ultimate_sidify_settings";
	public static final String ULTIMATE_DEVICE_ONLINE_EVENT = "ultimate_online";
	public static final String SAVED_SEARCH_FROM_HISTORY_EVENT = "saved_search_history_event";

	public static final String REQUEST_FOCUS = "request_focus";
	public static final String RESET_SCREEN_LOC = "reset_screen_location";
	public static final String RESET_SEARCH = "reset_search";
	public static final String RESET_SEARCH_FROM_AQL = "reset_search_from_aql";
	public static final String ULTIMATE_REFRESH_TREE = "ultimate_refresh_tree";
	public static final String DESELECT_TREE = "deselect_tree";
	/**
	 * The name and the value are spelled differently, so references must use the constant name
	 * exactly as written.
	 */
	public static final String LOGOOUT = "logout";
	public static final String SIDIFY_PLAYER_PLAYING_EVENT = "sidify_player_playing_event";
	public static final String U64_BROADCAST_EVENT = "u64_broadcast_event";

	public static final String SIDIFY_PLAYER_EVENT = "sidify_player_event";
	public static final String SIDIFY_START_FROM_PLAYLIST = "start_sidify_from_playlist";

	public static final String SIDIFY_MINI_PLAYER = "sidify_mini_player";

	public static final String SEARCH_HISTORY_VIEW = "search_history_view";
	public static final String SEARCH_HISTORY_HOVER = "search_history_hover";
	public static final String SEARCH_HISTORY_HOVER_SEARCH_FIELD = "search_history_hover_search_field";
	public static final String SEARCH_ADV_RELOAD = "search_adv_reload";
	public static final String REFRESH_USER_COLLECTION = "refresh_user_collection";
	public static final String REFRESH_TREE = "refresh_tree";
	public static final String AQL_SEARCH = "aql_search";
	public static final String AQL_SEARCH_CLEAR = "aql_search_clear";
	/**
	 * The value says fileview where the name says TREEVIEW, so a text search for one will not find
	 * the other.
	 */
	public static final String CONTENT_TREEVIEW_SELECTED_FILE_TYPE = "content_fileview_selected_filetype";
	public static final String PROGRESS_BAR = "progress_bar";
	/**
	 * The value drops the OPEN_ prefix of the name.
	 */
	public static final String OPEN_NEXT_PRESERVER_ITEM = "next_preserver_item";
	public static final String DOWNLOAD_USER_CONTENT = "download_user_content";
	public static final String FLASH_NOTIFICATION = "flash_notification";
	/**
	 * The value shortens the name to reset_bg.
	 */
	public static final String RESET_BACKGROUND_COLOR = "reset_bg";
	public static final String MESSAGES_INFO_LIST = "messages_info_list";
	public static final String MESSAGES_INFO = "message_info";
	public static final String SIDIFY_TRACK_CHANGE = "sidify_track_change";
	/**
	 * These two values start with a digit, unlike the rest; that is allowed because they are plain
	 * strings, not identifiers.
	 */
	public static final String SWITCH_TO_3_PANE = "3pane_switch";
	public static final String SWITCH_TO_2_PANE = "2pane_switch";
	public static final String REFRESH_AVATAR = "refresh_avatar";
	public static final String PLAY_SOUND = "play_sound";
	public static final String REFRESH_CONTENT_VIEW = "refresh_content_view";
	/**
	 * The value drops the FROM_LATEST_LIST part of the name.
	 */
	public static final String SIMULATE_DOUBLE_CLICK_FROM_LATEST_LIST = "simulate_double_click";
	public static final String INACTIVATE_CRITERIA_FIELD = "inactivate_criteria_field";

}
