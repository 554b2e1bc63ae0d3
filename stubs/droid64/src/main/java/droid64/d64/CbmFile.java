// Local replacement for the droid64 library's API used by the program: one directory entry.
package droid64.d64;

import java.io.Serializable;

public class CbmFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name = "";
	private byte[] nameAsBytes;
	private FileType fileType = FileType.PRG;
	private boolean closed = true;
	private boolean locked;
	private int track;
	private int sector;
	private int sizeInBlocks;
	private int dirPosition;

	public CbmFile() {
	}

	/** A fresh closed PRG entry for the given data at directory position position (the bytes are not parsed). */
	public CbmFile(byte[] data, int position) {
		this.dirPosition = position;
		this.sizeInBlocks = data == null ? 0 : (data.length + 253) / 254;
	}

	public CbmFile(CbmFile other) {
		name = other.name;
		nameAsBytes = other.nameAsBytes == null ? null : other.nameAsBytes.clone();
		fileType = other.fileType;
		closed = other.closed;
		locked = other.locked;
		track = other.track;
		sector = other.sector;
		sizeInBlocks = other.sizeInBlocks;
		dirPosition = other.dirPosition;
	}

	CbmFile(byte[] image, int p, int dirPosition) {
		int typeByte = image[p + 2] & 0xFF;
		fileType = FileType.get(typeByte & 0x0F);
		closed = (typeByte & 0x80) != 0;
		locked = (typeByte & 0x40) != 0;
		track = image[p + 3] & 0xFF;
		sector = image[p + 4] & 0xFF;
		nameAsBytes = java.util.Arrays.copyOfRange(image, p + 5, p + 21);
		name = Utility.toText(nameAsBytes, 0, 16);
		sizeInBlocks = (image[p + 30] & 0xFF) | (image[p + 31] & 0xFF) << 8;
		this.dirPosition = dirPosition;
	}

	/** The directory type byte: type code plus closed (0x80) and locked (0x40) bits. */
	int typeByte() {
		return (fileType == null ? FileType.PRG : fileType).type | (closed ? 0x80 : 0) | (locked ? 0x40 : 0);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Raw PETSCII name as in the directory (16 bytes, 0xA0 padded, when read from an image). */
	public byte[] getNameAsBytes() {
		return nameAsBytes;
	}

	public void setNameAsBytes(byte[] nameAsBytes) {
		this.nameAsBytes = nameAsBytes;
	}

	public FileType getFileType() {
		return fileType;
	}

	public void setFileType(FileType fileType) {
		this.fileType = fileType;
	}

	public int getDirPosition() {
		return dirPosition;
	}

	public int getSizeInBlocks() {
		return sizeInBlocks;
	}

	int getTrack() {
		return track;
	}

	int getSector() {
		return sector;
	}

	void setPlace(int track, int sector, int sizeInBlocks, int dirPosition) {
		this.track = track;
		this.sector = sector;
		this.sizeInBlocks = sizeInBlocks;
		this.dirPosition = dirPosition;
	}
}
