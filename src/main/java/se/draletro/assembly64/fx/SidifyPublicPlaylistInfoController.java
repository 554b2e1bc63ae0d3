/*
 * Fills a playlist info panel from a PlaylistInfo. It shows the name, the owner ("Mine!" for the
 * user's own list, otherwise the owner's alias) and Yes or No for whether the list is public.
 */
package se.draletro.assembly64.fx;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.PlaylistInfo;

public class SidifyPublicPlaylistInfoController extends BaseGuiController {

    @FXML
    private Label playlistName;
    @FXML
    private Label playlistOwner;
    @FXML
    private Label playlistFollowers;
    @FXML
    private Label publicList;

    public void init(final PlaylistInfo playlist) {
        this.playlistName.setText(playlist.getName());

        if (Support.isPlaylistMine(playlist)) {
            this.playlistOwner.setText("Mine!");
        } else {
            this.playlistOwner.setText(playlist.getOwnerAlias());
        }

        if (Support.isPublicPlaylist(playlist)) {
            this.publicList.setText("Yes");
        } else {
            this.publicList.setText("No");
        }
    }
}
