/*
 * Holds the string ids that tentacle classes pass to registerController and registerLayout to name
 * tabs, components and layouts. The values, not the constant names, are what get registered.
 * Changing a value changes the key under which a controller or layout is found, while renaming a
 * constant does not. Some ids serve more than one role: SIDIFY_PLAYER_PLAYER and
 * SIDIFY_PLAYER_PLAYLIST each name both a controller and a layout in the Sidify tentacle.
 */
package se.draletro.assembly64.fx.tentacle;

public class TentacleNavigationView {
	
	/**
	 * Tab ids. TAB_SIDIFY carries the value "sidify2", not "sidify", so anything matching by value
	 * must use that exact string.
	 */
	public static final String TAB_CHARTS = "charts";
	public static final String TAB_MAIN = "main";
	public static final String TAB_AQL = "aql";
	public static final String TAB_SIDIFY = "sidify2";
	
	
	/**
	 * Component ids name single controllers passed to registerController. COMPONENT_WELCOME shares
	 * the value "welcome" with WELCOME_VIEW.
	 */
	public static final String COMPONENT_WELCOME = "welcome";
	public static final String COMPONENT_MAIN_TREE = "maintree";
	public static final String COMPONENT_SECONADRY_TREE = "seconadrytree";
	public static final String COMPONENT_SEARCH_RESULT = "searchresult";
	public static final String COMPONENT_CONTENT_ENTRY_SEARCH = "contententrysearch";
	public static final String COMPONENT_CONTENT_2PANE = "contententry2pane";
	public static final String COMPONENT_CONTENT_2PANE_EXP = "contententry2paneexp";
	public static final String COMPONENT_CONTENT_3PANE = "contententry3pane";
	public static final String COMPONENT_FILE_VIEWER = "fileviewer";
	public static final String COMPONENT_FILE_BARE_VIEWER = "fileviewerbare";
	public static final String COMPONENT_FILE_VIEWER_BIG = "fileviewerbig";
	public static final String COMPONENT_VIEW_FOLDER = "viewfolder";
	public static final String COMPONENT_SIDIFY_2PANE = "sidify2pane";
	public static final String COMPONENT_SIDIFY_3PANE = "sidify3pane";
	public static final String COMPONENT_SIDIFY_BARE = "sidifybare";
	public static final String COMPONENT_SIDIFY_SEARCH = "sidifysearch";
	public static final String COMPONENT_SEARCH_ADV = "searchadv";
	public static final String COMPONENT_LATEST = "latestreleases";
	public static final String COMPONENT_LATEST_AQL = "latestreleases_aql";
	public static final String COMPONENT_LATEST_ITEM = "latestreleases_item";
	/**
	 * The charts tentacle registers its file-view search controller under the literal
	 * "searchfileview", which equals this value. Changing the value here would not change that
	 * registration.
	 */
	public static final String COMPONENT_SEARCH_FILEVIEW = "searchfileview";
	public static final String COMPONENT_SIDIFY_TREE = "sidifytree";
	
	public static final String AQL_MINI = "aqlmini";
	public static final String AQL_SEARCH = "aqlsearch";
	
	public static final String SEARCH = "search";
	

	/**
	 * Each RESOLVE_ constant holds a {{resolve}} placeholder in the place where its TWO_ and
	 * THREE_ siblings put "two" or "three".
	 */
	public static final String TWO_VIEW_FILE = "two-fileview";
	public static final String THREE_VIEW_FILE = "three-fileview";
	public static final String RESOLVE_VIEW_FILE = "{{resolve}}-fileview";

	public static final String LATEST_IMAGES_INSTRUCTIONS_VIEW = "latest-images-view-instructions";
	public static final String LATEST_IMAGES_CONTENT_VIEW = "latest-images-view-content";
	public static final String LATEST_IMAGES_TREEVIEW_VIEW = "latest-images-and-treeview-view";

	public static final String TWO_VIEW_FOLDERIMAGE = "two-view-folderimage";
	public static final String THREE_VIEW_FOLDERIMAGE = "three-view-folderimage";
	public static final String RESOLVE_FOLDERIMAGE = "{{resolve}}-view-folderimage";

	public static final String TWO_VIEW_SIDIFYPLAYER = "two-view-sidifyplayer";
	public static final String THREE_VIEW_SIDIFYPLAYER = "three-view-sidifyplayer";
	public static final String RESOLVE_SIDIFYPLAYER = "{{resolve}}-view-sidifyplayer";

	public static final String WELCOME_VIEW = "welcome";
	public static final String THREE_PANE_VIEW = "three-paneview";
	public static final String TWO_PANE_VIEW = "two-paneview";
	public static final String RESOLVE_PANE_VIEW = "{{resolve}}-paneview";


	public static final String SEARCH_SIMPLE_FILEVIEW = "search-fileview";
	public static final String SEARCH_ADV_FILEVIEW = "search-adv-fileview";
	public static final String SEARCH_ADV = "search-adv";
	public static final String SEARCH_SIMPLE = "search-simple";
	
	/**
	 * CHAT_MAIN, the CHARTS_ ids, the SIDIFY_PLAYER_ ids and NEWS_MAIN are the layout keys
	 * registered by the chat, charts, Sidify and news tentacles.
	 */
	public static final String CHAT_MAIN = "chat-main";

	public static final String SEARCH_AQL_CONTENT_FILE_VIEW = "aql-content-file-view";
	public static final String SEARCH_AQL_CONTENT_SIDPLAY_VIEW = "aql-content-sidplay-view";

	public static final String CHARTS_MAIN = "charts-main";
	public static final String CHARTS_CONTENT = "charts-content";
	public static final String CHARTS_FILEVIEW = "charts-fileview";
	public static final String CHARTS_SIDPLAYER = "charts-sidplayer";

	/**
	 * SIDIFY_PLAYER_MAIN names only a layout, while the other two ids here also serve as
	 * controller ids.
	 */
	public static final String SIDIFY_PLAYER_MAIN = "sidify-main";
	public static final String SIDIFY_PLAYER_PLAYER = "sidify-player";
	public static final String SIDIFY_PLAYER_PLAYLIST = "sidify-playlist";

	public static final String NEWS_MAIN = "news-main";
}
