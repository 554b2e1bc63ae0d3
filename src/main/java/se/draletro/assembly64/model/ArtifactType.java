package se.draletro.assembly64.model;

/**
 * An Artifact is REMOTE unless a factory sets another type.
 */
public enum ArtifactType {

	/*
	 * ZIP of sid files that belongs to me (my)
	 */
	REMOTE,
	
	/*
	 * ZIP of sid files that belongs to a users collection
	 */
	USER_COLLECTION, 
	
	/*
	 * A directory inside the main tree structure
	 */
	TREE_MARKER, 
	
	/*
	 * A private remote repo from the artifact server
	 */
	PRIVATE, 
	
	/*
	 * A artist ZIP of images
	 */
	IMAGES;
}
