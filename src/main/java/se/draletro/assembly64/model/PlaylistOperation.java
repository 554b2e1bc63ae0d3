/*
 * Names the kinds of change that can be made to playlists and their songs.
 */
package se.draletro.assembly64.model;

public enum PlaylistOperation {

  CREATE_PLAYLIST,
  UPDATE_PLAYLIST,
  ADD_SONGS,
  DELETE_PLAYLIST,
  DELETE_SONGS,
  SUBSCRIBE_TO_LIST,
  UNSUBSCRIBE_TO_LIST,
  COPY_PLAYLIST,
  MOVE_SONG,
  SET_PLAYLIST_ORDER,
}
