// Local replacement for the droid64 library's API used by the program: directory snapshot of an image.
package droid64.db;

import java.util.List;

public class Disk {

	private final List<DiskFile> diskFiles;

	public Disk(List<DiskFile> diskFiles) {
		this.diskFiles = diskFiles;
	}

	public List<DiskFile> getDiskFiles() {
		return diskFiles;
	}
}
