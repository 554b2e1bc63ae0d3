// Local replacement for the droid64 library's API used by the program: one directory entry of a Disk.
package droid64.db;

import droid64.d64.FileType;

public class DiskFile {

	private final String name;
	private final int size;
	private final FileType fileType;
	private final int fileNum;

	public DiskFile(String name, int size, FileType fileType, int fileNum) {
		this.name = name;
		this.size = size;
		this.fileType = fileType;
		this.fileNum = fileNum;
	}

	public String getName() {
		return name;
	}

	/** Size in blocks. */
	public int getSize() {
		return size;
	}

	public FileType getFileType() {
		return fileType;
	}

	/** Index of the entry in the directory. */
	public int getFileNum() {
		return fileNum;
	}
}
