// Local replacement for the droid64 library's API used by the program: disk header (name and ID).
package droid64.d64;

public class CbmBam {

	private String diskName = "";
	private String diskId = "";

	public String getDiskName() {
		return diskName;
	}

	public String getDiskId() {
		return diskId;
	}

	void set(String diskName, String diskId) {
		this.diskName = diskName;
		this.diskId = diskId;
	}
}
