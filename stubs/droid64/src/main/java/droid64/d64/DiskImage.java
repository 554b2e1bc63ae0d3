// Local replacement for the droid64 library's API used by the program: a CBM DOS disk image held in memory.
package droid64.d64;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import droid64.db.Disk;
import droid64.db.DiskFile;
import droid64.gui.ConsoleStream;

public abstract class DiskImage {

	protected final ConsoleStream feedBackStream;
	protected DiskImageType imageFormat;
	protected byte[] image;
	protected File file;
	protected final CbmBam bam = new CbmBam();
	protected Disk disk;
	protected final List<CbmFile> cbmFiles = new ArrayList<>();
	/** Byte offset of each listed directory entry, index = dirPosition. */
	protected final List<Integer> entryOffsets = new ArrayList<>();

	// Geometry, set by the subclasses.
	protected int[] sectorsPerTrack = new int[0];
	protected int tracks;
	protected int dirTrack;
	protected int firstDirSector;
	protected int interleave;
	protected int dirInterleave;
	/** Tracks that may hold file data, in allocation order. */
	protected int[] fileTracks = new int[0];

	protected DiskImage(DiskImageType type, ConsoleStream feedBackStream) {
		this.imageFormat = type;
		this.feedBackStream = feedBackStream;
	}

	/** Creates the bytes of a blank formatted image with its header, BAM and first directory sector. */
	protected abstract void format();

	/** Position of a track's free-sector count in the BAM. */
	protected abstract int bamCountPos(int track);

	/** Position of a track's free-sector bitmap in the BAM. */
	protected abstract int bamMapPos(int track);

	/** Position of the 16-byte disk name; the 2-byte ID position is given by idPos(). */
	protected abstract int namePos();

	protected abstract int idPos();

	public static DiskImage getDiskImage(File file, ConsoleStream consoleStream) throws CbmException {
		byte[] data = Utility.readFile(file);
		String n = file.getName().toLowerCase();
		int len = data.length;
		DiskImage d;
		if (n.endsWith(".d64") || (!n.matches(".*\\.(d71|d81|t64)") && (len == 174848 || len == 175531 || len == 196608 || len == 197376)))
			d = new D64(consoleStream, len >= 196608 ? 40 : 35);
		else if (n.endsWith(".d71") || (!n.matches(".*\\.(d81|t64)") && (len == 349696 || len == 351062)))
			d = new D71(consoleStream);
		else if (n.endsWith(".d81") || (!n.endsWith(".t64") && (len == 819200 || len == 822400)))
			d = new D81(consoleStream);
		else if (n.endsWith(".t64") || (len >= 64 && new String(data, 0, 32).matches("(?s)C64S? tape.*")))
			return new T64(data, consoleStream).at(file);
		else
			throw new CbmException("Unknown image type: " + file);
		if (len < d.offset(d.tracks + 1, 0))
			throw new CbmException("Image too short: " + file);
		d.image = data;
		return d.at(file);
	}

	DiskImage at(File file) {
		this.file = file;
		return this;
	}

	// ---- geometry and BAM ----

	protected int offset(int track, int sector) {
		int o = 0;
		for (int t = 1; t < track; t++)
			o += sectorsPerTrack[t];
		return (o + sector) * 256;
	}

	protected boolean valid(int track, int sector) {
		return track >= 1 && track <= tracks && sector >= 0 && sector < sectorsPerTrack[track]
				&& offset(track, sector) + 256 <= image.length;
	}

	protected boolean isFree(int track, int sector) {
		return (image[bamMapPos(track) + sector / 8] >> (sector % 8) & 1) != 0;
	}

	protected void setFree(int track, int sector, boolean free) {
		if (isFree(track, sector) == free)
			return;
		image[bamMapPos(track) + sector / 8] ^= 1 << (sector % 8);
		image[bamCountPos(track)] += free ? 1 : -1;
	}

	/** Blank image of the given size with every sector of tracks 1..tracks marked free in the BAM. */
	protected void blank(int size) {
		image = new byte[size];
		for (int t = 1; t <= tracks; t++)
			for (int s = 0; s < sectorsPerTrack[t]; s++)
				setFree(t, s, true);
	}

	/** Next free sector after track/sector (track 0: from the start) among the given tracks, or null. */
	private int[] nextFree(int[] order, int track, int sector, int step) {
		int start = 0;
		for (int i = 0; i < order.length; i++)
			if (order[i] == track)
				start = i;
		for (int i = start; i < order.length; i++) {
			int t = order[i], n = sectorsPerTrack[t];
			int first = t == track ? (sector + step) % n : 0;
			for (int k = 0; k < n; k++) {
				int s = (first + k) % n;
				if (isFree(t, s))
					return new int[] { t, s };
			}
		}
		return null;
	}

	// ---- header and directory ----

	public void readBAM() {
		if (image != null)
			bam.set(Utility.toText(image, namePos(), 16), Utility.toText(image, idPos(), 2));
	}

	public void readDirectory() {
		cbmFiles.clear();
		entryOffsets.clear();
		List<DiskFile> list = new ArrayList<>();
		if (image != null) {
			Set<Integer> seen = new HashSet<>();
			int t = dirTrack, s = firstDirSector;
			while (t != 0 && valid(t, s) && seen.add(t * 256 + s)) {
				int o = offset(t, s);
				for (int p = o; p < o + 256; p += 32) {
					if ((image[p + 2] & 0xFF) == 0)
						continue;
					CbmFile f = new CbmFile(image, p, cbmFiles.size());
					list.add(new DiskFile(f.getName(), f.getSizeInBlocks(), f.getFileType(), cbmFiles.size()));
					cbmFiles.add(f);
					entryOffsets.add(p);
				}
				t = image[o] & 0xFF;
				s = image[o + 1] & 0xFF;
			}
		}
		disk = new Disk(list);
	}

	public Disk getDisk() {
		return disk;
	}

	public CbmBam getBam() {
		return bam;
	}

	public CbmFile getCbmFile(int number) {
		return cbmFiles.get(number);
	}

	public File getFile() {
		return file;
	}

	public DiskImageType getImageFormat() {
		return imageFormat;
	}

	public void setImageFormat(DiskImageType imageFormat) {
		this.imageFormat = imageFormat;
	}

	public abstract DiskImageType getDiskImageType();

	/** The data of entry number, following its sector chain (a PRG keeps its load address). */
	public byte[] getFileData(int number) throws CbmException {
		if (number < 0 || number >= cbmFiles.size())
			throw new CbmException("No directory entry " + number);
		CbmFile f = cbmFiles.get(number);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		Set<Integer> seen = new HashSet<>();
		int t = f.getTrack(), s = f.getSector();
		while (t != 0) {
			if (!valid(t, s) || !seen.add(t * 256 + s))
				throw new CbmException("Bad sector chain at " + t + "/" + s + " in " + f.getName());
			int o = offset(t, s);
			int nt = image[o] & 0xFF, ns = image[o + 1] & 0xFF;
			out.write(image, o + 2, nt != 0 ? 254 : Math.max(0, ns - 1));
			t = nt;
			s = ns;
		}
		return out.toByteArray();
	}

	// ---- writing ----

	public boolean saveNewImage(File file, String name, String id) {
		return saveNewImage(file, name, id, true);
	}

	/** Formats a blank image at file; with write false the file is only written by a later saveAs. */
	public boolean saveNewImage(File file, String name, String id, boolean write) {
		this.file = file;
		format();
		setHeader(name, id);
		readBAM();
		readDirectory();
		return !write || saveAs(file);
	}

	public boolean saveAs(File file) {
		if (image == null)
			return false;
		try {
			Files.write(file.toPath(), image);
			this.file = file;
			return true;
		} catch (IOException e) {
			feedBackStream.append("Unable to write " + file + ": " + e.getMessage() + "\n");
			return false;
		}
	}

	public boolean saveFile(CbmFile cbmFile, boolean isCopy, byte[] data) {
		return saveFile(cbmFile, isCopy, data, data.length);
	}

	/**
	 * Writes byteSize bytes of data into newly allocated sectors and adds a directory entry.
	 * False, with the image unchanged, when the directory or the disk is full.
	 */
	public boolean saveFile(CbmFile cbmFile, boolean isCopy, byte[] data, int byteSize) {
		if (image == null)
			return false;
		int n = Math.max(0, Math.min(byteSize, data == null ? 0 : data.length));
		// A free directory slot, or the sector that would extend the directory.
		int slot = -1, lastT = 0, lastS = 0;
		Set<Integer> seen = new HashSet<>();
		for (int t = dirTrack, s = firstDirSector; t != 0 && valid(t, s) && seen.add(t * 256 + s) && slot < 0;) {
			int o = offset(t, s);
			for (int p = o; p < o + 256 && slot < 0; p += 32)
				if ((image[p + 2] & 0xFF) == 0)
					slot = p;
			lastT = t;
			lastS = s;
			t = image[o] & 0xFF;
			s = image[o + 1] & 0xFF;
		}
		int[] newDir = slot < 0 && lastT != 0 ? nextFree(new int[] { dirTrack }, lastT, lastS, dirInterleave) : null;
		if (slot < 0 && newDir == null) {
			feedBackStream.append("Directory full\n");
			return false;
		}
		// Allocate the data sectors, undone when the disk is full.
		List<int[]> chain = new ArrayList<>();
		int[] at = { 0, 0 };
		for (int i = 0; i < (n + 253) / 254; i++) {
			at = nextFree(fileTracks, at[0], at[1], interleave);
			if (at == null) {
				chain.forEach(ts -> setFree(ts[0], ts[1], true));
				feedBackStream.append("Disk full\n");
				return false;
			}
			setFree(at[0], at[1], false);
			chain.add(at);
		}
		if (slot < 0) {
			setFree(newDir[0], newDir[1], false);
			int o = offset(lastT, lastS);
			image[o] = (byte) newDir[0];
			image[o + 1] = (byte) newDir[1];
			slot = offset(newDir[0], newDir[1]);
			java.util.Arrays.fill(image, slot, slot + 256, (byte) 0);
			image[slot + 1] = (byte) 0xFF;
		}
		for (int i = 0; i < chain.size(); i++) {
			int o = offset(chain.get(i)[0], chain.get(i)[1]);
			int len = Math.min(254, n - i * 254);
			java.util.Arrays.fill(image, o, o + 256, (byte) 0);
			boolean last = i == chain.size() - 1;
			image[o] = (byte) (last ? 0 : chain.get(i + 1)[0]);
			image[o + 1] = (byte) (last ? len + 1 : chain.get(i + 1)[1]);
			System.arraycopy(data, i * 254, image, o + 2, len);
		}
		int blocks = cbmFile.getSizeInBlocks() > 0 ? cbmFile.getSizeInBlocks() : chain.size();
		java.util.Arrays.fill(image, slot + 2, slot + 32, (byte) 0);
		image[slot + 2] = (byte) cbmFile.typeByte();
		image[slot + 3] = (byte) (chain.isEmpty() ? 0 : chain.get(0)[0]);
		image[slot + 4] = (byte) (chain.isEmpty() ? 0 : chain.get(0)[1]);
		byte[] name = cbmFile.getNameAsBytes() != null ? Utility.pad16(cbmFile.getNameAsBytes()) : Utility.toPetscii(cbmFile.getName(), 16);
		System.arraycopy(name, 0, image, slot + 5, 16);
		image[slot + 30] = (byte) blocks;
		image[slot + 31] = (byte) (blocks >> 8);
		readDirectory();
		return true;
	}

	/** Sets the disk name and ID; with write true the image is also written to its file. */
	public void renameImage(String name, String id, boolean write) {
		if (image == null)
			return;
		setHeader(name, id);
		readBAM();
		if (write && file != null)
			saveAs(file);
	}

	protected void setHeader(String name, String id) {
		System.arraycopy(Utility.toPetscii(name, 16), 0, image, namePos(), 16);
		System.arraycopy(Utility.toPetscii(id, 2), 0, image, idPos(), 2);
	}

	public void changeFileType(int dirPosition, FileType fileType) {
		int p = entryOffsets.get(dirPosition) + 2;
		image[p] = (byte) ((image[p] & 0xF0) | fileType.type);
		readDirectory();
	}

	public void setBlockSize(int dirPosition, int blocks) {
		int p = entryOffsets.get(dirPosition) + 30;
		image[p] = (byte) blocks;
		image[p + 1] = (byte) (blocks >> 8);
		readDirectory();
	}

	public void renameFile(int dirPosition, byte[] newName, FileType fileType) throws CbmException {
		int p = entry(dirPosition);
		System.arraycopy(Utility.pad16(newName), 0, image, p + 5, 16);
		image[p + 2] = (byte) ((image[p + 2] & 0xF0) | fileType.type);
		readDirectory();
	}

	public void lockFile(int dirPosition, boolean locked) throws CbmException {
		int p = entry(dirPosition) + 2;
		image[p] = (byte) (locked ? image[p] | 0x40 : image[p] & ~0x40);
		readDirectory();
	}

	public void closeFile(int dirPosition, boolean closed) throws CbmException {
		int p = entry(dirPosition) + 2;
		image[p] = (byte) (closed ? image[p] | 0x80 : image[p] & ~0x80);
		readDirectory();
	}

	private int entry(int dirPosition) throws CbmException {
		if (dirPosition < 0 || dirPosition >= entryOffsets.size())
			throw new CbmException("No directory entry " + dirPosition);
		return entryOffsets.get(dirPosition);
	}
}
