/*
 * Shows a search hit in the file viewer and adds a multi-select table listing the hit's content
 * entries. Callers pass the data through ___setFileViewerData, and optionally a row through
 * ___setSelectedIndex, before ___init fills the table; ___reset empties it again. Key releases and
 * mouse presses on the table go through a DoubleclickDetectionHandler, whose result is handed to
 * Support.handle together with the search state. internalResize places every node at fixed offsets
 * from the centre of the parent tab pane, both after ___init and whenever resize is called.
 */
package se.draletro.assembly64.fx;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.fx.util.DoubleclickDetectionHandler;
import se.draletro.assembly64.model.ContentEntry;
import se.draletro.assembly64.model.ContentEntryContainer;
import se.draletro.assembly64.model.ContentKey;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.SearchResultItem;
import se.draletro.assembly64.model.tree.ArtifactFile;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class FileViewerSearchController extends FileViewerController {
	
	protected ObservableList<ContentEntry> data = FXCollections.observableArrayList();
	
	@FXML
	protected TableView<ContentEntry> table;
	
	@FXML
	protected TableColumn<ContentEntry, String> id;
	
	@FXML
	protected Label filesLabel;
	
	private Integer selectedIndex;
	
	@FXML
	private Pane pane;
	
	private ContentEntryContainer contentEntryContainer;
	private SearchResultItem searchedItem;
	private AtomicBoolean fileviewerFocused = new AtomicBoolean(false);
	
	/**
	 * Loads the "file-viewer-search" FXML. The cast fails if that FXML declares a different
	 * controller class.
	 */
	public static Pair<Parent, FileViewerSearchController> inflateSearch() {
		Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(FileViewerSearchController.class, "file-viewer-search");
		return Pair.of((Parent) nodeObjectPair.getLeft(), (FileViewerSearchController) nodeObjectPair.getRight());
	}
	
	private void handleClick(KeyOrEnterEvent event) {
		// Passes the shared fileviewerFocused flag, which ___reset sets back to false, along with
		// the current search item and entries.
		Support.handle(event, table, searchedItem, contentEntryContainer, items, fileviewerFocused);
	}
	
	@Override
	@FXML
	public void initialize() {
		
		// Skips a second run, because the handlers below would otherwise be added to the table
		// twice.
		if (initialized) {
			return;
		}
		
		super.initialize();
		
		setReleaseNameSize(20);
		
		table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		
		// Key releases and mouse presses feed the same detector, so Enter and a double click both
		// reach handleClick.
		DoubleclickDetectionHandler doubleClickDetection = new DoubleclickDetectionHandler(event -> handleClick(event));
		table.addEventHandler(KeyEvent.KEY_RELEASED, event -> doubleClickDetection.handleEvent(KeyOrEnterEvent.of(event)));
		table.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> doubleClickDetection.handleEvent(KeyOrEnterEvent.of(event)));
		
		// The id column shows each ContentEntry's pathId property, read through its getter.
		id.setCellValueFactory(new PropertyValueFactory<>("pathId"));
		
	}
	
	@Override
	public void ___init() {
		
		super.___init();
		
		setReleaseNameSize(20);
		
		// re-layout once the view has been shown, back on the FX thread
		ExecutorUtil.executeAsync(() -> {
			// Before the first layout pass the pane's width may still be 0, which would offset the
			// centring in internalResize.
			Thread.sleep(200);
			Platform.runLater(() -> internalResize());
		});
		
		// Entries are appended, not replaced, so ___reset must run before a second ___init to
		// avoid duplicate rows.
		data.addAll(contentEntryContainer.getContentEntry());
		table.setItems(data);
		
		// With a null index no row is selected and focus stays where it was.
		if (selectedIndex != null) {
			table.getSelectionModel().select(selectedIndex);
			table.requestFocus();
		}
		
	}
	
	@Override
	public void ___reset() {
		
		super.___reset();
		
		data.clear();
		fileviewerFocused.set(false);
	}
	
	public void ___setFileViewerData(ArtifactFile file, ContentKey contentKey, ContentEntryContainer contentEntryContainer, SearchResultItem searchedItem) {
		
		___setFileAndContentKey(file, contentKey);
		this.contentEntryContainer = contentEntryContainer;
		this.searchedItem = searchedItem;
		
	}
	
	public void ___setSelectedIndex(Integer selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
	@Override
	public void resize(String activeViewId) {
		internalResize();
	}
	
	private void internalResize() {
		
		final Pane parentPane = GlobalRepoService.getInstance().getParentTabPane();
		
		// All horizontal positions derive from this value. For example, a 1200 px parent gives
		// center 600, labels at 600 + 200 + 30 = 830, their values at 930, the release name at
		// 400, and the table at 600 − 571 = 29.
		double center = parentPane.getWidth() / 2;
		
		pane.setPrefWidth(400);
		pane.setPrefHeight(260);
		// Uses the pane's current width rather than the preferred 400, so a pass made before
		// layout has run can misplace it.
		pane.setLayoutX(center - pane.getWidth() / 2);
		pane.setLayoutY(35);
		
		items.setPrefWidth(360);
		items.setPrefHeight(210);
		
		final double imgViewWidth = 400;
		final double labelPositionX = center + imgViewWidth / 2 + 30;
		final double positionX = labelPositionX + 100;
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
		// These two nodes are anchored to the right edge instead of the centre; a 1200 px parent
		// puts the button at 1090 and the image at 1055.
		toContentSourceButton.setLayoutX(parentPane.getWidth() - 110);
		contentSourceImageView.setLayoutY(25);
		contentSourceImageView.setLayoutX(parentPane.getWidth() - 145);
		
		table.setLayoutX(center - 190 - 381);
		table.setPrefHeight(220);
		filesLabel.setLayoutX(center - 190 - 371);
		contentImage.setLayoutX(labelPositionX);
		
	}
	
	@FXML
	public void maxiMinimize() {
		// Flips the stored maximized flag, then reloads the current tab so the layout is built
		// again with the new value.
		userService.setIsContentViewMaximized(!userService.getIsContentViewMaximized());
		TentacleLayoutManager.getInstance().reloadCurrentTab();
	}
	
}
