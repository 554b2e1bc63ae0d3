/*
 * Shows up to three private folders held by PrivateFoldersService in read-only text fields and
 * lets the user add or remove them. Each change goes to the service first. toggleAndPopulate then
 * redraws all three slots from the service, and a refresh_tree message asks the private-dirs and
 * archives trees to reload. privateFolderService is only set in init, so init must run before
 * addFolder or any delete handler.
 */
package se.draletro.assembly64.fx;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;

import org.apache.commons.lang3.StringUtils;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.event.RefreshTreeEvent;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.PrivateFoldersService;
import se.draletro.assembly64.util.GuiUtils2;

public class PrivateFoldersController extends BaseGuiController {

	/**
	 * Clear icons, one per slot, shown only while the matching text field holds a path.
	 */
	@FXML private ImageView deleteFolder0;
	@FXML private ImageView deleteFolder1;
	@FXML private ImageView deleteFolder2;

	/**
	 * Enabled only once the previous slot holds a path, so the slots are filled in order.
	 */
	@FXML private Button folder1Button;
	@FXML private Button folder2Button;

	@FXML private TextField folder0;
	@FXML private TextField folder1;
	@FXML private TextField folder2;

	private PrivateFoldersService privateFolderService;

	public void init() {
		privateFolderService = PrivateFoldersService.getInstance();

		deleteFolder0.setImage(ImageResolveService.getInstance().getThemedImage("search-reset.png"));
		deleteFolder1.setImage(ImageResolveService.getInstance().getThemedImage("search-reset.png"));
		deleteFolder2.setImage(ImageResolveService.getInstance().getThemedImage("search-reset.png"));
		folder0.setEditable(false);
		folder1.setEditable(false);
		folder2.setEditable(false);

		toggleAndPopulate();
	}
	
	/**
	 * Rebuilds the view from scratch: it clears and disables every field, then fills each slot the
	 * service reports as existing. Icon visibility and button enabling come from the resulting
	 * text. With only slot 0 set, deleteFolder0 shows, folder1Button is enabled and folder2Button
	 * stays disabled.
	 */
	private void toggleAndPopulate() {
		folder0.setText(null);
		folder1.setText(null);
		folder2.setText(null);
		
		folder0.setDisable(true);
		folder1.setDisable(true);
		folder2.setDisable(true);
		
		PrivateFoldersService privateFoldersService = PrivateFoldersService.getInstance();;
		if (privateFoldersService.exists(0)) {
			 folder0.setText(privateFoldersService.getFolderById(0).asString());
		}
		
		if (privateFoldersService.exists(1)) {
			 folder1.setText(privateFoldersService.getFolderById(1).asString());
		}
		
		if (privateFoldersService.exists(2)) {
			 folder2.setText(privateFoldersService.getFolderById(2).asString());
		}
		
		deleteFolder0.setVisible(StringUtils.isNotEmpty(folder0.getText()));
		deleteFolder1.setVisible(StringUtils.isNotEmpty(folder1.getText()));
		deleteFolder2.setVisible(StringUtils.isNotEmpty(folder2.getText()));
		
		folder1Button.setDisable(StringUtils.isEmpty(folder0.getText()));
		folder2Button.setDisable(StringUtils.isEmpty(folder1.getText()));;
		 
	}

	public void addFolder() {
		File dir = GuiUtils2.dirChooser(GlobalRepoService.getInstance().getPrimaryStage(), "Choose dir");
		// A null result means the chooser was dismissed, and nothing changes.
		if (dir != null) {
			privateFolderService.addFolder(dir.getAbsolutePath());
			toggleAndPopulate();
			sendRefreshEvent();
		}
	}
	
	/**
	 * Removes the folder at position 0 in the service, then redraws from the service and refreshes
	 * the trees. The other two delete handlers differ only in the position.
	 */
	public void deleteFolder0() {
		privateFolderService.deleteFolderAtPosition(0);
		toggleAndPopulate();
		sendRefreshEvent();
	}
	
	public void deleteFolder1() {
		privateFolderService.deleteFolderAtPosition(1);
		toggleAndPopulate();
		sendRefreshEvent();
	}
	
	public void deleteFolder2() {
		privateFolderService.deleteFolderAtPosition(2);
		toggleAndPopulate();
		sendRefreshEvent();
	}
	
	/**
	 * Both tree areas are named so the private-dirs and archives views reload together.
	 */
	private void sendRefreshEvent() {
		MessagingService.getInstance().publish("refresh_tree", RefreshTreeEvent.refreshBothTreesForAreas(Support.TREE_AREAS.PRIVATE_DIRS, Support.TREE_AREAS.ARCHIVES));
	}
	
}
