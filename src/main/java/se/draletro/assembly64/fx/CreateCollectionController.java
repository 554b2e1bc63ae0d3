/*
 * Runs a dialog that either creates a new playlist or user collection, or renames and re-flags an
 * existing one. init stores the target and its type, fills the public alias, picks a name
 * validator and wires validation to each keystroke. create then saves the public alias if needed
 * and calls the playlist or collection service. It closes the dialog on success, and the caller
 * reads the new item through the getters.
 */
package se.draletro.assembly64.fx;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.apache.commons.lang3.StringUtils;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.Validation;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.ContentCollection;
import se.draletro.assembly64.model.ContentCollectionData;
import se.draletro.assembly64.model.ContentCollectionEnum;
import se.draletro.assembly64.model.HttpException;
import se.draletro.assembly64.model.PlaylistInfo;
import se.draletro.assembly64.model.exception.Assembly64Exception;
import se.draletro.assembly64.model.exception.ErrorCode;
import se.draletro.assembly64.service.ContentCollectionService;
import se.draletro.assembly64.service.PlaylistService;
import se.draletro.assembly64.service.UserService;

public class CreateCollectionController extends BaseGuiController {

	/**
	 * Accepts a user collection name only if it has no path or wildcard characters and no dot, is
	 * at most 32 chars, and matches no existing user collection name, ignoring case.
	 */
	private static final Validation validationUserCollection;

	private static final Validation validationPlaylist;
	
	@FXML
	private TextField name;
	
	@FXML
	private TextField publicAlias;
	
	@FXML
	private Label publicAliasLabel;
	
    @FXML
    private Label header;
    
    @FXML
    private Button okButton;
    
	@FXML
	private CheckBox publicList;
	
	@FXML
	private Label errorMessageLabel;

	private PlaylistService playlistService;

	private ContentCollectionService contentCollectionService;

	private UserService userService;

	private ContentCollection userCollection;

	private ContentCollection newlyCreatedPlaylist;

	private ContentCollectionEnum collectionType;

	private Validation validator;

	private boolean publicByDefault;

	static {
		
		// The regex needs at least one char, so an empty name fails. "My.List" fails on the dot,
		// and "mylist" fails if "MyList" exists.
		validationUserCollection = data -> {
				return (   
						data.matches("^[^\\\\/?%*:|\"<>\\.]+$")
						   && data.length() <= 32
						   && ContentCollectionService.getInstance().getCollections(ContentCollectionEnum.USER_COLLECTION)
						      .stream().filter(item -> item.getName().equalsIgnoreCase(data)).count() == 0
				);
			};
		validationPlaylist = data -> {
			return  (
					data.matches("^[^\\\\/?%*:|\"<>\\.]+$")
					&& data.length() <= 32
					&& ContentCollectionService.getInstance().getCollections(ContentCollectionEnum.PLAYLIST)
                    .stream().filter(item -> item.getName().equalsIgnoreCase(data)).count() == 0
			);
		};
	}
	
	public void init(ContentCollectionEnum collectionType, Boolean publicByDefault) {
		init(null, collectionType, publicByDefault);
	}
	
	public void init(ContentCollectionEnum collectionType) {
		init(null, collectionType, false);
	}

	public void init(ContentCollection userCollection, ContentCollectionEnum collectionType) {
		init(userCollection, collectionType, false);
	}
	
	/**
	 * The two-argument init forms pass false for publicByDefault, and the form without a
	 * collection passes null, which selects create mode.
	 */
	public void init(ContentCollection userCollection, ContentCollectionEnum collectionType, boolean publicByDefault) {
		this.collectionType = collectionType;
		this.userCollection = userCollection;
		this.publicByDefault = publicByDefault;
		
		playlistService = PlaylistService.getInstance();
		contentCollectionService = ContentCollectionService.getInstance();
		userService = UserService.getInstance();

		publicAlias.setText(userService.getPublicName());
		
		// When new lists are public by default, the checkbox is hidden and create treats the list
		// as public.
		publicList.setVisible(! publicByDefault);
		
		if (this.userCollection != null) {
			name.setText(userCollection.getName());
			if (userCollection.getPublicList()) {
				publicList.setSelected(true);
				// Shows the alias field and its label, since an existing public list needs them
				// visible.
				togglePublicList(null);
			}
			
			if (collectionType.equals(ContentCollectionEnum.USER_COLLECTION)) {
				name.setDisable(true); // name can not be altered for user collections
			}
		}
		
		// Each typed key re-validates the whole name: it shows OK only for a valid name, otherwise
		// it shows the error, and Enter on a valid name creates at once.
		name.setOnKeyTyped(event -> {

			if (this.validator != null) {
				boolean isInputValid = this.validator.validate(name.getText());

				okButton.setVisible(isInputValid);
				errorMessageLabel.setText("Name already exists, contains invalid chars or is too long");
				errorMessageLabel.setVisible(! isInputValid);

				// Enter arrives in a key-typed event as a carriage return character.
				boolean enterPressed = event.getCharacter().length() > 0
								&& event.getCharacter().charAt(0) == '\r';

				if (enterPressed && isInputValid) {
					this.create();
				}
			}
		});
		
		// The validator is picked from the type's getType value; anything that is not a playlist
		// is checked against user collections.
		if (collectionType.getType().equals(ContentCollectionEnum.PLAYLIST)) {
			this.validator = validationPlaylist;
		} else {
			this.validator = validationUserCollection;
		}
	}
	
	public void create() {
		
		// A public list needs a non-empty alias, which is saved to the user account before
		// anything is created; on an HTTP error the dialog stays open.
		if (publicList.isSelected()) {
			if (StringUtils.isEmpty(publicAlias.getText())) {
				GenericMessageDialogController.withErrorProps(
					"Oopss...", 
					"Please enter your public alias"
				)
				.show();
						
				return;
			}
						
			try {
				userService.setPublicName(publicAlias.getText());
			} catch (HttpException e) {
				GenericMessageDialogController.withErrorProps(
					"Oopss...", 
					"Error occured"
				).show();
				
				return;
			}
		}

		if (userCollection == null) {
			
			if (collectionType.equals(ContentCollectionEnum.PLAYLIST)) {
				// Public if the box is ticked or the dialog was opened public by default.
				newlyCreatedPlaylist = Support.transform(
					playlistService.createPlaylist(name.getText(), (publicList.isSelected() || publicByDefault))
				);
				close();
			} else {
				try {
					ContentCollectionData collectionData = contentCollectionService.createCollection(name.getText(), 
							(publicList.isSelected() || publicByDefault), collectionType);
					// The new collection is re-read by its playlist id so the getters return the
					// full collection info.
					newlyCreatedPlaylist = contentCollectionService.getCollectionInfo(collectionData.getPlaylistId());
					close();
				} catch(Assembly64Exception ae) {
					if (ae.getErrorCode() == ErrorCode.MAXUSERCOLLECTIONS) {
						FlashNotificationSupport.flashNotificationTextInfo("Sorry, maximum collections was reached");
					} else {
						FlashNotificationSupport.flashNotificationTextInfo("Error occured, please try again");
					}
				}
			}
		} else {
			// Edit mode changes the existing item by id, with the visibility taken from the
			// checkbox alone.
			if (collectionType.equals(ContentCollectionEnum.PLAYLIST)) {
				playlistService.alterPlaylist(
						userCollection.getId(), 
						name.getText(), 
						publicList.isSelected()
				);
			} else {
				contentCollectionService.alterCollection(
						userCollection.getId(), 
						name.getText(), 
						publicList.isSelected()
				);				
			}
			close();
		}
	}
	
	public ContentCollection getNewlyCreatedUserCollection() {
		return newlyCreatedPlaylist;
	}
	
	public PlaylistInfo getNewlyCreatedPlaylist() {
		return Support.transform(getNewlyCreatedUserCollection());
	}
	
	public void cancel() {
		close();
	}
	
	/**
	 * Shows or hides the alias field and its label to match the checkbox; init calls it with null.
	 */
	public void togglePublicList(@SuppressWarnings("unused") ActionEvent event) {
		publicAlias.setVisible(publicList.isSelected());
		publicAliasLabel.setVisible(publicList.isSelected());
	}
	
}
