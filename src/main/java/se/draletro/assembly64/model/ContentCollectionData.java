/*
 * JSON bundle that combines collection checksums, the user's and the public collection lists, a
 * track list, a playlist id and an optional collection type. Every field is a plain getter and
 * setter pair, so any part may be null, and null parts are left out when serialized.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ContentCollectionData {

	/**
	 * One object that holds both the public and the private checksum.
	 */
	private ContentCollectionChecksum checksum;
	private List<PlaylistInfo> collections;
	private List<PlaylistInfo> publicCollections;
	private List<SidifyTrack> tracks;
	private Long playlistId;
	private ContentCollectionEnum collectionType; // Null if not set


	public List<SidifyTrack> getTracks() {
		return tracks;
	}

	/**
	 * Stores the list as given, without copying it.
	 */
	public void setTracks(List<SidifyTrack> tracks) {
		this.tracks = tracks;
	}

	public ContentCollectionChecksum getChecksum() {
		return checksum;
	}

	public List<PlaylistInfo> getCollections() {
		return collections;
	}

	public List<PlaylistInfo> getPublicCollections() {
		return publicCollections;
	}

	public void setChecksum(ContentCollectionChecksum checksum) {
		this.checksum = checksum;
	}

	public void setCollections(List<PlaylistInfo> collections) {
		this.collections = collections;
	}

	public void setPublicCollections(List<PlaylistInfo> publicCollections) {
		this.publicCollections = publicCollections;
	}

	public Long getPlaylistId() {
		return playlistId;
	}

	/**
	 * Stored as given; null is allowed and is omitted from JSON output.
	 */
	public void setPlaylistId(Long playlistId) {
		this.playlistId = playlistId;
	}

	public ContentCollectionEnum getCollectionType() {
		return this.collectionType;
	}
	public void setCollectionType(ContentCollectionEnum collectionType) {
		this.collectionType = collectionType;
	}
}
