/*
 * Drives the release detail panel shown in the search and latest views, one controller class
 * behind two FXML layouts. initialize registers the controller for messages and routes key
 * releases and mouse presses through a double-click detector into Support.handle. Callers set a
 * file type, a row index and a focus flag, then call ___init, which applies them, selects a row
 * and sends a synthetic single click. Messages reset the view, launch a file from a search result
 * or focus the table. resize places the image, table and detail labels around the horizontal
 * center of the parent tab pane.
 */
package se.draletro.assembly64.fx;

import java.util.Optional;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.fx.util.DoubleclickDetectionHandler;
import se.draletro.assembly64.model.ContentEntry;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.SearchResultItem;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.util.GuiUtils2;

public class ContentEntrySearchController extends AbstractContentEntryController {
	
	public static final int FONT_SIZE = 20;
	
	/**
	 * Row to select in ___init when no file-type match applies; null means no index preference. It
	 * is set by ___setSelectedIndex and cleared by both reset paths.
	 */
	private Integer selectedIndex;
	
	/**
	 * Extension without the dot, such as "prg"; ___init selects the first row whose path ends with
	 * "." plus this value, ignoring case.
	 */
	private String findFirstFileOfType;
	
	/**
	 * Whether ___init moves keyboard focus to the table. The ___reset override sets it to true,
	 * but initialize calls the parent reset directly, so it starts out false.
	 */
	private boolean requestFocus;
	
	
	@SuppressWarnings("unchecked")
	public static Pair<Parent, ContentEntrySearchController> inflate() {
		Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(ContentEntrySearchController.class, "content-entry-search");
		return Pair.of(nodeObjectPair.getLeft(), (ContentEntrySearchController)nodeObjectPair.getRight());
	}
	
	@SuppressWarnings("unchecked")
	public static Pair<Parent, ContentEntrySearchController> inflateLatest() {
		Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(ContentEntrySearchController.class, "content-entry-latest");
		return Pair.of(nodeObjectPair.getLeft(), (ContentEntrySearchController)nodeObjectPair.getRight());
	}
	
	@FXML
	public void initialize() {
		super.setupCommonContentControllerComponents();
		MessagingService.getInstance().register(this);
		
		GuiUtils2.setFont(FONT_SIZE, releaseName);
		
		table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		
		// Key releases and mouse presses share one detector, so Enter and double clicks both reach
		// Support.handle with the table, the searched item and the container.
		DoubleclickDetectionHandler doubleClickDetection = new DoubleclickDetectionHandler(event -> {
			se.draletro.assembly64.Support.handle(event, table, searchedItem, contentEntryContainer);
		});
		
		table.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
			doubleClickDetection.handleEvent(KeyOrEnterEvent.of(event));
		});
		
		table.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
			doubleClickDetection.handleEvent(KeyOrEnterEvent.of(event));
		});
		
		table.setItems(data);
		
		// Calls the parent reset rather than the override, so the pending selection fields keep
		// their current values.
		super.___reset();
		
	}
	
	public void ___init() {
		
		super.commonInit();
		
		expandMinimizeImageView.setVisible(false);
		
		super.enableSearchViewComponents(true);
		
		if (nocontentFound) {
			expandMinimizeImageView.setVisible(false);
		} else if (userService.getIsContentViewMaximized()) {
			expandMinimizeImageView.setImage(ImageResolveService.getInstance().getThemedImage("contentview-minimize.png"));
		} else {
			expandMinimizeImageView.setImage(ImageResolveService.getInstance().getThemedImage("contentview-maximize.png"));
		}
		
		// The selection and the synthetic click happen only when a type or an index was requested;
		// otherwise the table is left as it is.
		if (findFirstFileOfType != null || selectedIndex != null) {
			
			if (findFirstFileOfType != null) {
				Optional<ContentEntry> firstEntryOfType = table.getItems().stream()
					.filter(item -> StringUtils.endsWithIgnoreCase(item.getPathId(), "." + findFirstFileOfType))
					.findFirst();
			
				// A type match wins and the index is only a fallback. For example, type "sid" with
				// no .sid rows selects selectedIndex instead.
				if (firstEntryOfType.isPresent()) {
					table.getSelectionModel().select(firstEntryOfType.get());
				} else if (selectedIndex != null) {
					table.getSelectionModel().select(selectedIndex);
				}
			} else if (selectedIndex != null) {
				table.getSelectionModel().select(selectedIndex);
			}
			
			if (requestFocus) {
				table.requestFocus();
			}
			
			// A synthetic single click lets Support.handle act on the row now selected, the same
			// path a real click takes.
			Support.handle(
				KeyOrEnterEvent.ofSingleMouseClick(),
				table, 
				searchedItem, 
				contentEntryContainer
			);
		}
	}
	
	public void ___setRequestFocus(Boolean requestFocus) {
		this.requestFocus = requestFocus;
	}
	
	@Override
	@Message(type = "reset_search")
	public void ___consumeResetSearch() {
		
		// The parent reset is queued to the FX thread, while selectedIndex is cleared at once;
		// findFirstFileOfType and requestFocus keep their values here.
		Platform.runLater(() -> super.___reset());
		
		this.selectedIndex = null;
	}
	
	@Override
	public void ___reset() {
		super.___reset();
		// Unlike the reset_search handler, this also re-arms the focus request and drops the
		// file-type preference.
		this.requestFocus = true;
		this.selectedIndex = null;
		this.findFirstFileOfType = null;
	}
	
	public void ___setFindFirstFileOfType(String findFirstFileOfType) {
		this.findFirstFileOfType = findFirstFileOfType;
	}
	
	public void ___setSelectedIndex(Integer selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
	@FXML
	public void maxiMinimize() {
		// Flips the stored preference, shows the icon for the opposite action, then reloads the
		// current tab so the layout is rebuilt.
		userService.setIsContentViewMaximized(! userService.getIsContentViewMaximized());
		if (userService.getIsContentViewMaximized()) {
			expandMinimizeImageView.setImage(ImageResolveService.getInstance().getThemedImage("contentview-minimize.png"));
		} else {
			expandMinimizeImageView.setImage(ImageResolveService.getInstance().getThemedImage("contentview-maximize.png"));
		}
		
		TentacleLayoutManager.getInstance().reloadCurrentTab();
	}
	
	
	@Message(type = "launch_file_from_search_result")
	public void ___launchFileFromSearchResult(SearchResultItem searchResult) {
		// An empty table ignores the message.
		if (table.getItems().size() > 0) {
			Platform.runLater(() -> {
				// When the last tab chosen from the bar was "sidify2", the first row ending in
				// ".sid" is picked, case-sensitively. If there is none, no row is selected but the
				// double click is still sent.
				if ("sidify2".equals(GlobalRepoService.getInstance().get("LAST_ACTIVE_TAB_FROM_BAR"))) {
					Optional<ContentEntry> firstSid = table.getItems().stream().filter(item -> item.getPathId().endsWith(".sid")).findFirst();
					if (firstSid.isPresent()) {
						table.getSelectionModel().select(firstSid.get());
					}
				} else {
					table.getSelectionModel().select(0);
				}
				se.draletro.assembly64.Support.handle(
					KeyOrEnterEvent.ofDoubleMouseClick(), 
					table,
					searchResult,
					contentEntryContainer
				);
			});
			
			// Clears the selection right away; selecting and launching run later on the FX thread.
			table.getSelectionModel().clearSelection();
		}
	}
	
	@Message(type = "request_focus")
	public void ___consumeRequestMessageFocus(String pane) {
		// Only requests aimed at the "contententry" pane are handled; the table gets focus and its
		// first row is selected.
		if ("contententry".equals(pane)) {
			Platform.runLater(() -> {
				table.requestFocus();
				table.getSelectionModel().select(0);
			});
		}
	}
	
	@Override
	public void resize(String activeLayoutId) {
		Pane parentPane = GlobalRepoService.getInstance().getParentTabPane();
		
		Boolean maximizedContentView = SettingsService.getInstance().getSettingBoolean("maximized_contentview", false);
		
		// Example with a parent width of 1200, not maximized: center 600, image x 410, toggle icon
		// x 370, table x 29, files label x 39, labels x 820 and values x 920.
		double imgViewWidth = maximizedContentView ? 524 : 380;
		double imgViewHeight = maximizedContentView ? 442 : 320;
		
		double center = parentPane.getWidth() / 2;
		
		if (maximizedContentView) {
			pane.setMaxHeight(560);
		} else {
			pane.setMaxHeight(360);
		}
		
		imageView.setFitWidth(imgViewWidth);
		imageView.setFitHeight(imgViewHeight);
		imageView.setLayoutX(center - imgViewWidth / 2);
		imageView.setLayoutY(35);
		
		expandMinimizeImageView.setLayoutX(imageView.getLayoutX() - 40);
		expandMinimizeImageView.setLayoutY(imageView.getLayoutY());
		
		// The table's left edge is 381 px left of the image's left edge, and the files label sits
		// 10 px right of the table's edge.
		table.setLayoutX(center - imgViewWidth / 2 - 381);
		table.setPrefHeight(maximizedContentView ? 290 : 220);
		
		filesLabel.setLayoutX(center - imgViewWidth / 2 - 371);
		
		double labelPositionX = center + imgViewWidth/2 + 30;
		double positionX = labelPositionX + 100;
		
		groupLabel.setLayoutX(labelPositionX);
		placeLabel.setLayoutX(labelPositionX);
		eventLabel.setLayoutX(labelPositionX);
		ratingLabel.setLayoutX(labelPositionX);
		dateLabel.setLayoutX(labelPositionX);
		
		releaseName.setLayoutX(center - imgViewWidth / 2);
		releaseName.setLayoutY(0);
		
		group.setLayoutX(positionX);
		place.setLayoutX(positionX);
		eventName.setLayoutX(positionX);
		rating.setLayoutX(positionX);
		date.setLayoutX(positionX);

		toContentSourceButton.setLayoutY(95);
		// The content source button and image are anchored to the parent's right edge rather than
		// to the center.
		toContentSourceButton.setLayoutX(parentPane.getWidth() - 110);

		contentSourceImageView.setLayoutY(25);
		contentSourceImageView.setLayoutX(parentPane.getWidth() - 145);
		
	}
	
}
