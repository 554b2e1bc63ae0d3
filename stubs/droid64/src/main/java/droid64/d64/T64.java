// Local replacement for the droid64 library's API used by the program: T64 tape image (read only).
package droid64.d64;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import droid64.db.DiskFile;
import droid64.db.Disk;
import droid64.gui.ConsoleStream;

/**
 * Reads a T64 tape image held in memory. readDirectory walks the 32-byte entries after the 64-byte
 * header and fills cbmFiles, a Disk snapshot and each entry's data offset, length and start
 * address. getFileData depends on that list, so readDirectory must run first or every entry number
 * throws. Both save methods return false, and rename and format do nothing.
 */
public class T64 extends DiskImage {

	/** Data offset and length in the tape file of each listed entry. */
	private final List<int[]> data = new ArrayList<>();

	public T64(byte[] imageData, ConsoleStream consoleStream) throws CbmException {
		super(DiskImageType.T64, consoleStream);
		if (imageData == null || imageData.length < 64 || imageData[0] != 'C' || imageData[1] != '6' || imageData[2] != '4')
			throw new CbmException("Not a T64 tape image");
		image = imageData;
	}

	@Override
	public DiskImageType getDiskImageType() {
		return DiskImageType.T64;
	}

	private int word(int p) {
		return (image[p] & 0xFF) | (image[p + 1] & 0xFF) << 8;
	}

	@Override
	public void readBAM() {
		bam.set(trim(Arrays.copyOfRange(image, 40, 64)), "");
	}

	private static String trim(byte[] b) {
		int n = b.length;
		while (n > 0 && ((b[n - 1] & 0xFF) == 0x20 || (b[n - 1] & 0xFF) == 0xA0 || b[n - 1] == 0))
			n--;
		return Utility.toText(b, 0, n);
	}

	@Override
	public void readDirectory() {
		cbmFiles.clear();
		data.clear();
		int count = Math.min(Math.max(word(34), word(36)), (image.length - 64) / 32);
		List<Integer> offsets = new ArrayList<>();
		for (int e = 0; e < count; e++)
			if (image[64 + e * 32] != 0)
				offsets.add((int) (readLong(64 + e * 32 + 8)));
		List<DiskFile> list = new ArrayList<>();
		for (int e = 0; e < count; e++) {
			int p = 64 + e * 32;
			if (image[p] == 0)
				continue;
			int start = word(p + 2), offset = (int) readLong(p + 8);
			// The end address is often wrong: then the data runs to the next entry's data or the file end.
			int next = image.length;
			for (int o : offsets)
				if (o > offset && o < next)
					next = o;
			int len = word(p + 4) - start;
			if (len <= 0 || len > next - offset)
				len = Math.max(0, Math.min(next, image.length) - offset);
			int t = image[p + 1] & 0xFF;
			CbmFile f = new CbmFile();
			byte[] raw = Arrays.copyOfRange(image, p + 16, p + 32);
			f.setName(trim(raw));
			for (int i = raw.length - 1; i >= 0 && (raw[i] == 0x20 || raw[i] == 0); i--)
				raw[i] = (byte) 0xA0;
			f.setNameAsBytes(raw);
			f.setFileType((t & 0x80) != 0 && (t & 7) >= 1 && (t & 7) <= 4 ? FileType.get(t & 7) : FileType.PRG);
			f.setPlace(0, 0, (len + 2 + 253) / 254, cbmFiles.size());
			list.add(new DiskFile(f.getName(), f.getSizeInBlocks(), f.getFileType(), cbmFiles.size()));
			cbmFiles.add(f);
			data.add(new int[] { offset, len, start });
		}
		disk = new Disk(list);
	}

	private long readLong(int p) {
		return word(p) | (long) word(p + 2) << 16;
	}

	/** The entry's start address (2 bytes, little-endian) followed by its data. */
	@Override
	public byte[] getFileData(int number) throws CbmException {
		if (number < 0 || number >= data.size())
			throw new CbmException("No tape entry " + number);
		int[] d = data.get(number);
		if (d[0] < 0 || d[0] + d[1] > image.length)
			throw new CbmException("Tape entry " + number + " lies outside the file");
		byte[] out = new byte[d[1] + 2];
		out[0] = (byte) d[2];
		out[1] = (byte) (d[2] >> 8);
		System.arraycopy(image, d[0], out, 2, d[1]);
		return out;
	}

	@Override
	public boolean saveNewImage(File file, String name, String id, boolean write) {
		return false;
	}

	@Override
	public boolean saveFile(CbmFile cbmFile, boolean isCopy, byte[] data, int byteSize) {
		return false;
	}

	@Override
	public void renameImage(String name, String id, boolean write) {
	}

	@Override
	protected void format() {
	}

	@Override
	protected int bamCountPos(int track) {
		return 0;
	}

	@Override
	protected int bamMapPos(int track) {
		return 0;
	}

	@Override
	protected int namePos() {
		return 40;
	}

	@Override
	protected int idPos() {
		return 40;
	}
}
