// Local replacement for the droid64 library's API used by the program: supported image types.
package droid64.d64;

public enum DiskImageType {
	D64("D64"), D71("D71"), D81("D81"), T64("T64");

	public final String id;

	DiskImageType(String id) {
		this.id = id;
	}
}
