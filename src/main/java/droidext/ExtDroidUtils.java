package droidext;

import java.io.File;

import droid64.d64.CbmException;
import droid64.d64.DiskImage;
import droid64.d64.FileType;

/**
 * Helpers over the disk-image library.
 */
public class ExtDroidUtils {

	private ExtDroidUtils() {
	}

	/**
	 * Opens a D64/D71/D81/T64 image with its BAM and directory already read.
	 */
	public static DiskImage openDiskImage(File file) throws CbmException {
		DiskImage diskImage = DiskImage.getDiskImage(file, new StringConsoleStream());
		diskImage.readBAM();
		diskImage.readDirectory();
		return diskImage;
	}

	/**
	 * The directory name of a CBM file type code ("DEL", "SEQ", "PRG", "USR", "REL", "CBM"), or
	 * "???" for an unknown code.
	 */
	public static String getFileTypeString(int type) {
		return type >= 0 && type < FileType.values().length ? FileType.values()[type].name() : "???";
	}
}
