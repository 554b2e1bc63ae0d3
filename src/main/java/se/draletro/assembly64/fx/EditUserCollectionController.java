/*
 * Lists the items of one user collection with a delete checkbox per row and a trash can that shows
 * up while any row is ticked. init wires the trash can, the columns and the checkbox listeners,
 * then loads the items. Clicking the trash can deletes the ticked items, reloads the list and
 * publishes refresh_user_collection with the artifact and the deleted items.
 */
package se.draletro.assembly64.fx;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

import se.draletro.assembly64.model.Artifact;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.ContentCollectionItem;
import se.draletro.assembly64.model.event.RefreshUserCollectionThenForwardToInstall;
import se.draletro.assembly64.service.ContentCollectionService;
import se.draletro.assembly64.service.MessagingService;

public class EditUserCollectionController extends BaseGuiController {

	@FXML
	private TableView<ContentCollectionItem> collectionList;

	@FXML
	private TableColumn<ContentCollectionItem, String> name;

	@FXML
	private TableColumn<ContentCollectionItem, Boolean> markForDeletion;

	@FXML
	private TableColumn<ContentCollectionItem, String> categoryName;
	
	@FXML
	private ImageView trashCanImageView;
	
	private ContentCollectionService contentCollectionService;
	
	final ObservableList<ContentCollectionItem> items = FXCollections.observableArrayList();

	private Integer markedCounter;
	
	/**
	 * Holds each checkbox property that already has a listener, so the cell factory, which runs
	 * again as cells are reused, adds only one listener per property. Weak keys let properties of
	 * dropped items be collected.
	 */
	private final Set<BooleanProperty> listenedProperties = Collections.newSetFromMap(new WeakHashMap<>());
	
	public void init(Artifact artifact) {
		markedCounter = 0;
		
		trashCanImageView.setVisible(false);
		// The ticked items are gathered before the reload, since setItems replaces the list.
		trashCanImageView.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			List<ContentCollectionItem> itemsMarkedForDeletion = items.stream().filter(item -> item.getMarkForDeletetion().getValue())
				.collect(Collectors.toList());
			contentCollectionService.deleteFromCollection(artifact.getUserCollectionId(), itemsMarkedForDeletion);
			
			setItems(artifact.getUserCollectionId());
			
			MessagingService.getInstance().publish(
				"refresh_user_collection", 
				new RefreshUserCollectionThenForwardToInstall(
					artifact, 
					itemsMarkedForDeletion
				)
			);
		});
		
		this.contentCollectionService = ContentCollectionService.getInstance();
		
		collectionList.setEditable(true);
		name.setCellValueFactory(new PropertyValueFactory<>("name"));
		
		markForDeletion.setCellFactory(column -> new CheckBoxTableCell<ContentCollectionItem, Boolean>()); 
		
		markForDeletion.setCellValueFactory(cellData -> {
			ContentCollectionItem cellValue = cellData.getValue(); 
			BooleanProperty property = cellValue.getMarkForDeletetion();

			// Set.add returns true only the first time a property is seen, which is what guards
			// the single listener.
			if (listenedProperties.add(property)) property.addListener((observable, oldValue, newValue) -> {
				// Stores a new property holding the new value on the item.
				cellValue.setMarkForDeletion(new SimpleBooleanProperty(newValue));
				
				// the trash can is only shown while at least one item is marked
				if (items.stream().filter(item -> item.getMarkForDeletetion().getValue()).count() > 0) {
					trashCanImageView.setVisible(true);
				} else {
					trashCanImageView.setVisible(false);
				}
			});
			
			return property;
		});
		
		categoryName.setCellValueFactory(new PropertyValueFactory<>("groupingName"));
		
		setItems(artifact.getUserCollectionId());
	}
	
	/**
	 * Clears and refills the one list the table shows, then hands it to the table again.
	 */
	private void setItems(Long collectionId) {
		items.clear();
		List<ContentCollectionItem> collection = 
			this.contentCollectionService.getCollection(collectionId, true);
		items.addAll(collection);
		collectionList.setItems(items);
	}
	
	@FXML
	public void delete() {
		
	}
	
}
