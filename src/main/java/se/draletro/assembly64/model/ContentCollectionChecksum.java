/*
 * Pair of checksums, one for the public collection list and one for the private list.
 */
package se.draletro.assembly64.model;

public class ContentCollectionChecksum {
	private Long publicList;
	private Long privateList;

	/**
	 * Leaves both values null.
	 */
	protected ContentCollectionChecksum() {
		
	}
	
	/**
	 * Sets both checksums to -1 rather than null, so callers start from a numeric value.
	 */
	public static ContentCollectionChecksum bootstrapChecksum() {
		ContentCollectionChecksum checksums = new ContentCollectionChecksum();
		checksums.privateList = -1L;
		checksums.publicList = -1L;
		return checksums;
	}
	
	public Long getPrivateList() {
		return privateList;
	}
	
	public Long getPublicList() {
		return publicList;
	}
}
