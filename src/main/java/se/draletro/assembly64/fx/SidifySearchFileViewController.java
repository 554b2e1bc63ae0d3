/*
 * Shows the files inside one searched release in a table next to the release image, metadata
 * labels and player controls inherited from SidifyGenericController. A caller creates it with
 * inflate, then hands it the content entries, the search result item and an optional row index
 * through the ___set methods, then calls ___init. ___init does nothing until both the inherited
 * state info and the entry container are present. Key releases and mouse presses in the table go
 * to Support.handle with the current search item and container. resize places every control around
 * the horizontal centre of the parent tab pane, using one of two size sets chosen by the
 * "maximized_contentview" setting.
 */
package se.draletro.assembly64.fx;

import java.io.File;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.model.ContentEntry;
import se.draletro.assembly64.model.ContentEntryContainer;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.SearchResultItem;
import se.draletro.assembly64.service.DownloadArtifactsService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.util.GuiUtils2;

public class SidifySearchFileViewController extends SidifyGenericController {

    private static final Logger logger = LoggerFactory
            .getLogger(SidifySearchFileViewController.class);

    @FXML protected TableView<ContentEntry> table;
    @FXML protected TableColumn<ContentEntry, String> id;

    @FXML protected AnchorPane pane;
    @FXML protected ImageView expandMinimizeImageView;
    @FXML protected Label filesLabel;

    protected ObservableList<ContentEntry> data = FXCollections.observableArrayList();

    /**
     * Null means there is no row to restore when ___init runs.
     */
    private Integer selectedIndex;
    private SearchResultItem searchedItem;
    private ContentEntryContainer contentEntryContainer;

    private UserService userService;
    private DownloadArtifactsService downloadService;

    /**
     * Loads "sidify-search-file" relative to Sidify3PaneController and casts the loaded
     * controller, so the FXML must declare this class as its controller or the cast throws
     * ClassCastException.
     */
    public static Pair<Parent, SidifySearchFileViewController> inflate() {
        final Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(Sidify3PaneController.class,
                "sidify-search-file");
        return Pair.of((Parent) nodeObjectPair.getLeft(), (SidifySearchFileViewController) nodeObjectPair.getRight());
    }

    @Override
    @FXML
    public void initialize() {

        // Runs the inherited setup before this class wires its own table.
        super.initialize();

        userService = UserService.getInstance();
        downloadService = DownloadArtifactsService.getInstance();

        id.setCellValueFactory(new PropertyValueFactory<>("pathId"));

        // The handlers read searchedItem and contentEntryContainer when the event fires, so they
        // see the values that the setters store after initialize.
        table.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
            Support.handle(KeyOrEnterEvent.of(event), table, searchedItem, contentEntryContainer);
        });

        table.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            Support.handle(KeyOrEnterEvent.of(event), table, searchedItem, contentEntryContainer);
        });

        setReleaseNameSize(20.0);
    }

    /**
     * Expects a selected row and a search item. It downloads the selected entry as a temporary
     * file, passing its pathId both as the path and as the file name argument.
     */
    protected File openFile() {
        final ContentEntry selectedItem = table.getSelectionModel().getSelectedItem();

        return downloadService.downloadItem(searchedItem.getItemId(), searchedItem.getCategoryId(),
                selectedItem.getPathId(), searchedItem.getName(),
                selectedItem.getPathId(), searchedItem.getCategoryShortName(), Support.FILE_ACTION.TMPDOWNLOAD);
    }

    /**
     * Flips the stored flag and shows the icon for the opposite action: the minimize image while
     * maximized. Then it reloads the current tab so that the layout is rebuilt.
     */
    @FXML
    public void maxiMinimize() {
        userService.setIsContentViewMaximized(!userService.getIsContentViewMaximized());
        if (userService.getIsContentViewMaximized()) {
            expandMinimizeImageView.setImage(ImageResolveService.getInstance().getThemedImage("contentview-minimize.png"));
        } else {
            expandMinimizeImageView.setImage(ImageResolveService.getInstance().getThemedImage("contentview-maximize.png"));
        }
        TentacleLayoutManager.getInstance().reloadCurrentTab();
    }

    /**
     * Both values come from outside, sidifyStateInfo from the parent class and the container from
     * ___setContentEntries, so the view stays idle until both are set.
     */
    protected boolean isActive() {
        return sidifyStateInfo != null && contentEntryContainer != null;
    }

    @Override
    public void ___init() {

        if (isActive()) {

            super.___init();

            // The table is bound to data before data is cleared and refilled from the container,
            // so it shows the new entries at once.
            table.setItems(data);
            table.setVisible(true);
            data.clear();
            data.addAll(contentEntryContainer.getContentEntry());

            expandMinimizeImageView.setVisible(true);

            if (userService.getIsContentViewMaximized()) {
                expandMinimizeImageView.setImage(ImageResolveService.getInstance().getThemedImage("contentview-minimize.png"));
            } else {
                expandMinimizeImageView.setImage(ImageResolveService.getInstance().getThemedImage("contentview-maximize.png"));
            }

            // Restores the previous row and gives the table focus so keyboard handling resumes on
            // that row.
            if (selectedIndex != null) {
                table.getSelectionModel().select(selectedIndex);
                table.requestFocus();
            }

        }

    }

    /**
     * Only clears the rows; the container, search item and index stay set for the next ___init.
     */
    @Override
    public void ___reset() {
        if (data != null) {
            data.clear();
        }
    }

    public void ___setContentEntries(final ContentEntryContainer contentEntryContainer) {
        this.contentEntryContainer = contentEntryContainer;
    }

    public void ___setSelectedIndex(final Integer selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void ___setSearchResultItem(final SearchResultItem searchedItem) {
        this.searchedItem = searchedItem;
    }

    @Override
    public void resize(final String activeLayoutId) {
        this.internalResize();
    }

    /**
     * Worked example, not maximized, with a parent width of 1200: center is 600 and the image is
     * 380 wide at x 410. The table goes at 29 and the files label at 39. The label column is at
     * 820 and the values at 920. Player rows shift by -4, so playPause lands at y 217; when
     * maximized they shift by 83, giving 304.
     */
    private void internalResize() {

        Pane parentPane = GlobalRepoService.getInstance().getParentTabPane();
        // This reads the "maximized_contentview" setting, while maxiMinimize and ___init read the
        // flag from UserService.
        Boolean maximizedContentView = SettingsService.getInstance().getSettingBoolean("maximized_contentview", Boolean.FALSE);

        double imgViewWidth = (maximizedContentView ? 524 : 380);
        double imgViewHeight = (maximizedContentView ? 442 : 320);
        double center = (parentPane.getWidth() / 2);

        if (maximizedContentView) {
            pane.setMaxHeight(560);
        }
        else {
            pane.setMaxHeight(360);
        }

        contentImage.setFitWidth(imgViewWidth);
        contentImage.setFitHeight(imgViewHeight);
        contentImage.setLayoutX(center - (imgViewWidth / 2));
        contentImage.setLayoutY(35);

        expandMinimizeImageView.setLayoutX(contentImage.getLayoutX() - 40);
        expandMinimizeImageView.setLayoutY(contentImage.getLayoutY());

        // Places the table and files label to the left of the image by fixed offsets from its left
        // edge.
        table.setLayoutX(center - (imgViewWidth / 2) - 381);
        filesLabel.setLayoutX(center - (imgViewWidth / 2) - 371);

        table.setPrefHeight((maximizedContentView ? 290 : 220));

        // The label column starts 30 px right of the image and the value column 100 px further
        // right.
        double labelPositionX = center + (imgViewWidth / 2) + 30;
        double positionX = labelPositionX + 100;

        groupLabel.setLayoutX(labelPositionX);
        placeLabel.setLayoutX(labelPositionX);
        eventLabel.setLayoutX(labelPositionX);
        ratingLabel.setLayoutX(labelPositionX);
        dateLabel.setLayoutX(labelPositionX);

        releaseName.setLayoutX(center - (imgViewWidth / 2));
        releaseName.setLayoutY(0);

        group.setLayoutX(positionX);
        place.setLayoutX(positionX);
        eventName.setLayoutX(positionX);
        rating.setLayoutX(positionX);
        date.setLayoutX(positionX);

        int playerOffsetY = (maximizedContentView ? 83 : -4);

        playingIcon.setLayoutY(222 + playerOffsetY);
        prevTrack.setLayoutY(221 + playerOffsetY);
        prevSubTrack.setLayoutY(229 + playerOffsetY);
        playPause.setLayoutY(221 + playerOffsetY);
        nextSubTrack.setLayoutY(229 + playerOffsetY);
        nextTrack.setLayoutY(221 + playerOffsetY);
        repeat.setLayoutY(221 + playerOffsetY);
        played.setLayoutY(260 + playerOffsetY);
        progress.setLayoutY(260 + playerOffsetY);
        remaining.setLayoutY(260 + playerOffsetY);
        volMinus.setLayoutY(260 + playerOffsetY);

        playOnUDeviceCheckbox.setLayoutY(228 + playerOffsetY);
        volume.setLayoutY(260 + playerOffsetY);
        volPlus.setLayoutY(260 + playerOffsetY);

        // The player controls are placed horizontally as fixed offsets from the label column.
        playingIcon.setLayoutX(11 + labelPositionX);
        prevTrack.setLayoutX(95 + labelPositionX);
        prevSubTrack.setLayoutX(135 + labelPositionX);
        playPause.setLayoutX(160 + labelPositionX);
        nextSubTrack.setLayoutX(200 + labelPositionX);
        nextTrack.setLayoutX(226 + labelPositionX);
        repeat.setLayoutX(285 + labelPositionX);

        played.setLayoutX(11 + labelPositionX);
        progress.setLayoutX(50 + labelPositionX);
        remaining.setLayoutX(290 + labelPositionX);

        volMinus.setLayoutX(362 + labelPositionX);
        volume.setLayoutX(390 + labelPositionX);
        volPlus.setLayoutX(486 + labelPositionX);

        playOnUDeviceCheckbox.setLayoutX(362 + labelPositionX);

        // The content source button and image are anchored to the right edge of the parent pane,
        // not to the centre.
        toContentSourceButton.setLayoutY(95);
        toContentSourceButton.setLayoutX(parentPane.getWidth() - 110);

        contentSourceImageView.setLayoutY(25);
        contentSourceImageView.setLayoutX(parentPane.getWidth() - 145);
    }

}
