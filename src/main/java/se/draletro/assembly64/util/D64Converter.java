/*
 * Static helpers that build and edit Commodore disk images through droid64. The PRG, P00, T64 and
 * file-list converters create an empty D64 labelled ASSEMBLY64 and save each file into it,
 * rewriting the image after every file. The insert, append, delete and move operations work
 * differently: they snapshot each directory entry with its data into a list, reorder it, and
 * rebuild a fresh image of the same type at the original file through generateNewDiskImageFromOld.
 * Callers such as createD64FromCbmFiles then write the result with saveDisk. Default outputs go to
 * fixed names in the temp folder, so later calls overwrite earlier results.
 */
package se.draletro.assembly64.util;

import droid64.d64.CbmException;
import droid64.d64.CbmFile;
import droid64.d64.D64;
import droid64.d64.D71;
import droid64.d64.D81;
import droid64.d64.DiskImage;
import droid64.d64.DiskImageType;
import droid64.d64.FileType;
import droid64.d64.T64;
import droid64.d64.Utility;
import droid64.db.DiskFile;

import droidext.ExtDroidUtils;
import droidext.StringConsoleStream;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.exception.Assembly64Exception;
import se.draletro.assembly64.model.exception.ErrorCode;
import se.draletro.assembly64.service.PathService;

public class D64Converter {
	
	/**
	 * Picks the converter by file extension. It returns null when the file is neither a PRG/P00
	 * nor a T64, which includes a path that is not an existing regular file.
	 */
	public static File convertP00OrPrgOrT64ToD64(File file) throws Assembly64Exception
	{
		if (isPrgOrP00(file))
			return fromPrgOrP00ToD64(file.getAbsolutePath());
		else if (isT64(file))
			return fromT64ToD64(file);
		else
			return null;
	}
	
	/**
	 * With no separate target, the D64 is written to the T64's own path.
	 */
	public static File fromT64ToD64(File file) throws Assembly64Exception
	{
		return fromT64ToD64Internal(file, null);
	}
	
	/**
	 * Writes to the fixed assembly64.d64 name in the temp folder, so each call overwrites the
	 * previous result.
	 */
	public static File fromT64ToD64UseTmpStorage(File file) throws Assembly64Exception
	{
		return fromT64ToD64Internal(file, new File(PathService.getInstance().getTmpFolderAsString() + "assembly64.d64"));
	}
	
	private static File fromT64ToD64Internal(File file, File target) throws Assembly64Exception
	{
		try {
			StringConsoleStream t64ConsoleStream = new StringConsoleStream();
			DiskImage t64Input = new T64(Utility.readFile(file), t64ConsoleStream);
			
			// The directory and the BAM are both loaded before entries and their data are read by
			// index below.
			t64Input.readDirectory();
			t64Input.readBAM();
			
			File imageFile = target != null ? target : file;
			// Creates the parent folder so that saving to a temp target cannot fail on a missing
			// directory.
			FileUtils.forceMkdir(imageFile.getParentFile());
			StringConsoleStream consoleStream = new StringConsoleStream();
			
			DiskImage diskImageTarget = new D64(consoleStream);
			diskImageTarget.setImageFormat(DiskImageType.D64);
			diskImageTarget.saveNewImage(imageFile, "ASSEMBLY64", "10");
			
			for (int i = 0; i < t64Input.getDisk().getDiskFiles().size(); i++)
			{
				CbmFile cbmFileOrig = t64Input.getCbmFile(i);
				CbmFile cbmFile = new CbmFile();
				// The display name is capped at 16 characters. The directory bytes come from the
				// full original name through Support.convertToDirIntArray.
				cbmFile.setName(Utility.cbmFileName(cbmFileOrig.getName(), 16)); 
				cbmFile.setNameAsBytes(Support.convertToDirIntArray(cbmFileOrig.getName()));
				cbmFile.setFileType(cbmFileOrig.getFileType());
				diskImageTarget.saveFile(cbmFile, false, t64Input.getFileData(i));
				// The image is rewritten after every file, so the files saved before a failure
				// remain in the written image.
				diskImageTarget.saveAs(imageFile);
			}
	
			return imageFile;
		}
		catch(Exception e)
		{
			// An Assembly64Exception passes through unchanged. Any other failure becomes
			// RUNTIME_ERROR without its cause.
			if (e instanceof Assembly64Exception)
				throw (Assembly64Exception) e;

			throw new Assembly64Exception(ErrorCode.RUNTIME_ERROR);
		}
	}

	public static File fromPrgOrP00ToD64(String pth) throws Assembly64Exception {
		return fromPrgOrP00ToD64(pth, null);
	}
	
	public static File createD64FromPrg(File prg)
	{
		List<File> tmp = new ArrayList<File>();
		tmp.add(prg);
		return createD64FromPrgList(tmp);
	}
	
	public static File createD64FromPrgList(List<File> prgs)
	{
		// The upper-cased file name, extension included, becomes the entry name. createD64FromPrgs
		// later strips the extension and truncates it.
		return createD64FromPrgs(prgs.stream().map(item -> Pair.of(item.getName().toUpperCase(), item)).collect(Collectors.toList()));
	}
	
	public static File createD64FromPrgList(List<File> prgs, File targetFile)
	{
		return createD64FromPrgs(Support.prgsToListOfPair(prgs), targetFile);
	}
	
	public static File createD64FromPrgs(List<Pair<String, File>> prgs)
	{
		return createD64FromPrgs(prgs, (String) null);
	}
	
	/**
	 * A null path selects the default temp location.
	 */
	public static File createD64FromPrgs(List<Pair<String, File>> prgs, File fullOrNullPath)
	{
		return createD64FromPrgs(prgs, fullOrNullPath == null ? null : fullOrNullPath.getAbsolutePath());
	}

	/**
	 * This method and the two that follow edit the given image in place and return the same
	 * instance, so calls can be chained.
	 */
	public static DiskImage changeFileType(DiskImage t, CbmFile file, FileType fileType) {
		t.changeFileType(file.getDirPosition(), fileType);
		return t;
	}

	public static DiskImage setFileSize(DiskImage t, int position, int size) {
		t.setBlockSize(position, size);
		return t;
	}

	public static DiskImage changeDiskName(DiskImage t, String name, String id) {
		t.renameImage(name, id, false);
		return t;
	}

	public static File createD64FromCbmFiles(Pair<CbmFile, byte[]> cbmFile) {
		return createD64FromCbmFiles(Arrays.asList(cbmFile), null);
	}
	
	public static File createD64FromCbmFiles(List<Pair<CbmFile, byte[]>> cbmFiles) {
		return createD64FromCbmFiles(cbmFiles, null);
	}

	/**
	 * Builds an empty D64, appends the entries through the rebuild path, then saves to location. A
	 * failed save throws RuntimeException.
	 */
	public static File createD64FromCbmFiles(List<Pair<CbmFile, byte[]>> cbmFiles, String fullOrNullPath) {
		File location = createFileWithPathOrDefaultLocation(fullOrNullPath);
		saveDisk(appendCbmFilesToExistingDiskImage(createD64Image(location), cbmFiles), location);
		return location;
	}
	
	private static File createFileWithPathOrDefaultLocation(String fullOrNullPath)
	{
		// A null path selects assembly64.d64 in the temp folder, the same name every
		// default-location method uses.
		return new File(fullOrNullPath == null ? PathService.getInstance().getTmpFolderAsString() + "assembly64.d64" : fullOrNullPath);
	}

	private static DiskImage createD64Image(File location) {
		DiskImage t = new D64(new StringConsoleStream());
		t.setImageFormat(DiskImageType.D64);
		t.saveNewImage(location, "ASSEMBLY64", "10");
		t.readBAM();
		t.readDirectory();
		return t;
	}
	
	/**
	 * Entries whose file no longer exists are skipped, and ctr counts only the files actually
	 * written. Any failure is rethrown wrapped in RuntimeException.
	 */
	public static File createD64FromPrgs(List<Pair<String, File>> prgs, String fullOrNullPath) throws RuntimeException{

		try {
			
			File imageFile = createFileWithPathOrDefaultLocation(fullOrNullPath);
			DiskImage t = createD64Image(imageFile);

			// Records how often each base name has repeated, so each repeat can get a numeric
			// prefix.
			Map<String, Integer> names = new HashMap<String, Integer>();
			
			int ctr = 0;
			for (Pair<String, File> prg : prgs)
			{
				if (prg.getRight().exists())
				{
					byte[] bytes = FileUtils.readFileToByteArray(prg.getRight());

					// SID names keep four characters for the suffix. For example,
					// "MYLONGTUNEFILE.SID" is cut to "MYLONGTUNEFI" and becomes "MYLONGTUNEFI.SID"
					// (16 characters). "game_one.prg" becomes "GAME_ONE", then "GAME ONE" on the
					// next line.
					String name = prg.getLeft().toUpperCase().endsWith("SID") ? FilenameUtils.removeExtension(StringUtils.substring(prg.getLeft(), 0, 12).toUpperCase()) + ".SID" : FilenameUtils.removeExtension(StringUtils.substring(prg.getLeft(), 0, 16).toUpperCase());
					name = name.replaceAll("_", " ");
					if (names.containsKey(name))
					{
						// The map keeps the base name as its key, so the second "GAME ONE" gets
						// prefix 1 and the third gets prefix 2. The raw name is cut shorter by the
						// prefix length, so "1 " plus 14 characters still fits in 16.
						int prefix = names.get(name) + 1; 
						names.put(name, prefix);

						String prefStr = prefix + " ";
						
						name = name.toUpperCase().endsWith("SID") ? FilenameUtils.removeExtension(prefStr + StringUtils.substring(prg.getLeft(), 0, 12 - prefStr.length()).toUpperCase()) + ".SID" : prefStr + FilenameUtils.removeExtension(StringUtils.substring(prg.getLeft(), 0, 16 - prefStr.length()).toUpperCase());
		
					} else {
						names.put(name, 0);
					}
					
					// Repeats the underscore replacement, the 16-character cap and the
					// trailing-space trim. This is needed because the duplicate branch rebuilds
					// name from the raw input, with its underscores still in place.
					String filenamefixed = StringUtils.stripEnd(StringUtils.substring(name.toUpperCase().replace("_", " "), 0, 16), " ") ;
					
					CbmFile cbmFile = new CbmFile(bytes, ctr);
					cbmFile.setName(name);
					cbmFile.setNameAsBytes(Support.convertToDirIntArray(filenamefixed));
					cbmFile.setFileType(FileType.PRG);
					t.saveFile(cbmFile, false, bytes);
					t.saveAs(imageFile);
					
					ctr++;
				}
			}
			
			return imageFile;
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Accepts only .prg or .p00 names; any other name ends as RUNTIME_ERROR. Without a target, the
	 * image is written next to the source as <name>.d64.
	 */
	public static File fromPrgOrP00ToD64(String pth, String targetPathAndFilename) throws Assembly64Exception {
		
		try {
			
			Path path = Paths.get(pth);
			
			if (!StringUtils.endsWithAny(path.getFileName().toString().toLowerCase(), new String[] {".prg", ".p00"}))
				throw new RuntimeException("Inavlid filetype, needs to be .prg or .p00");
			
			byte [] data = Files.readAllBytes(path);
			
			// Drops the 26-byte P00 header, so only the PRG payload is stored.
			byte [] prg = path.toString().toLowerCase().endsWith(".p00") ? Arrays.copyOfRange(data, 26, data.length) : data;
			
			String filename = FilenameUtils.removeExtension(path.getFileName().toString());
			
			String imageName = null;
			if (targetPathAndFilename == null)
				imageName = path.getParent().toString() + "/" + filename + ".d64"; 
			else
				imageName = targetPathAndFilename; 
			
			StringConsoleStream consoleStream = new StringConsoleStream();
			
			DiskImage t  = new D64(consoleStream);
			
			t.setImageFormat(DiskImageType.D64);
			t.saveNewImage(new File(imageName), "ASSEMBLY64", "10");
			
			CbmFile cbmFile = new CbmFile(prg, 0);
			
			// Underscores become spaces and then every space is removed, so "my_game" becomes
			// "MYGAME". Names longer than 16 characters are truncated.
			String filenamefixed = StringUtils.stripEnd(StringUtils.substring(filename.toUpperCase().replace("_", " ").replace(" ", ""), 0, 16), " ") ;
			
			cbmFile.setName(filenamefixed);
			cbmFile.setNameAsBytes(Support.convertToDirIntArray(filenamefixed));
			cbmFile.setFileType(FileType.PRG);
			t.saveFile(cbmFile, false, prg);
	
			File image = new File(imageName);
			// A false result from saveAs is reported as UNABLE_TO_CONVERT_FILE.
			if (!t.saveAs(image))
				throw new Assembly64Exception(ErrorCode.UNABLE_TO_CONVERT_FILE);

			return image;
		}
		catch(Exception e)
		{
			if (e instanceof Assembly64Exception)
				throw (Assembly64Exception) e;

			throw new Assembly64Exception(ErrorCode.RUNTIME_ERROR);
		}

	}
	
	/**
	 * True only for an existing regular file whose name ends in .prg or .p00, ignoring case.
	 */
	public static boolean isPrgOrP00(File f) {

		return f.isFile() && StringUtils.endsWithAny(f.getName().toLowerCase(), new String[] {".prg", ".p00"});
	}

	public static boolean isT64(File f) {

		return f.isFile() && f.getName().toLowerCase().endsWith(".t64");
	}

	/**
	 * Passes an empty entry list, so the result comes from createNewD64ContainingPrg with no
	 * files.
	 */
	public static boolean createEmptyD64(String fullPath, String label, String diskId, DiskImageType diskImageType) {
		return createNewD64ContainingPrg(fullPath, new ArrayList<Pair<CbmFile, byte[]>>(), label, diskId, diskImageType);
	}

	public static boolean createNewD64ContainingPrg(String fullPath, List<Pair<CbmFile, byte[]>> entries, String diskLabel, String diskId) {
		return createNewD64ContainingPrg(fullPath, entries, diskLabel, diskId, DiskImageType.D64);
	}
	
	/**
	 * Keeps the entry's current file type, so only the name changes. The call runs through
	 * ExecutorUtil.executeUnchecked.
	 */
	public static void changeName(DiskImage diskImage, int pos, byte [] name)
	{
		ExecutorUtil.executeUnchecked(() -> diskImage.renameFile(pos, name, diskImage.getCbmFile(pos).getFileType()));
	}
	
	/**
	 * An index at or past the end appends the new entry. A negative index inserts nothing, but the
	 * image is still rebuilt.
	 */
	public static DiskImage insertCbmFile(DiskImage diskImage, Pair<CbmFile, byte[]> cbmFileAndData, int index) 
	{
		List<Pair<CbmFile, byte[]>> files = new ArrayList<Pair<CbmFile, byte[]>>();
		files.addAll(getPrgsFromDiskImage(diskImage));

		if (index >= files.size())
			files.add(cbmFileAndData);
		else if (index >= 0)
			files.add(index, cbmFileAndData);
		
		return generateNewDiskImageFromOld(diskImage, files);
	}
	
	/**
	 * Pairs a new CbmFile built from the entry with that entry's data. DEL entries get an empty
	 * array instead of a data read. A CbmException becomes RUNTIME_ERROR.
	 */
	private static Pair<CbmFile, byte[]> createNewCbmFileDataPair(DiskImage diskImage, int position)
	{
		try {
			return Pair.of(new CbmFile(diskImage.getCbmFile(position)), diskImage.getCbmFile(position).getFileType() == FileType.DEL ? new byte [] {} : diskImage.getFileData(position));
		} catch (CbmException e) {
			throw new Assembly64Exception(ErrorCode.RUNTIME_ERROR, e);
		}
	}
	
	/**
	 * Re-reads the directory first so the list matches the image's current state. It then
	 * snapshots every entry in directory order, whatever its file type.
	 */
	private static List<Pair<CbmFile, byte[]>> getPrgsFromDiskImage(DiskImage diskImage)
	{
		diskImage.readDirectory();
		ArrayList<Pair<CbmFile, byte[]>> tmpList = new ArrayList<Pair<CbmFile,byte[]>>();
		for (int i = 0; i < diskImage.getDisk().getDiskFiles().size(); i++) 
			tmpList.add(createNewCbmFileDataPair(diskImage, i));

		return tmpList;
	}
	
	public static DiskImage appendCbmFileToExistingDiskImage(DiskImage diskImage, Pair<CbmFile, byte[]> cbmFilesAndData) 
	{
		return appendCbmFilesToExistingDiskImage(diskImage, Arrays.asList(cbmFilesAndData));
	}
	
	/**
	 * Existing entries come first and the new ones follow. Any failure is printed and rethrown as
	 * RuntimeException.
	 */
	public static DiskImage appendCbmFilesToExistingDiskImage(DiskImage diskImage, List<Pair<CbmFile, byte[]>> cbmFilesAndData) 
	{
		try
		{
			List<Pair<CbmFile, byte[]>> files = new ArrayList<Pair<CbmFile, byte[]>>();
			files.addAll(getPrgsFromDiskImage(diskImage));
			files.addAll(cbmFilesAndData);
			return generateNewDiskImageFromOld(diskImage, files);
		} catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The whole source directory is spliced in at index. An index at or past the end appends it,
	 * and a negative index adds nothing.
	 */
	public static DiskImage appendCbmFilesToExistingDiskImage(DiskImage diskImage, DiskImage sourceImage, int index)  
	{
		List<Pair<CbmFile, byte[]>> files = new ArrayList<Pair<CbmFile, byte[]>>();
		files.addAll(getPrgsFromDiskImage(diskImage));
		
		if (index >= files.size())
			files.addAll(getPrgsFromDiskImage(sourceImage));
		else if (index >= 0)
			files.addAll(index, getPrgsFromDiskImage(sourceImage));
		
		return generateNewDiskImageFromOld(diskImage, files);
	}
	
	/**
	 * Snapshots every entry except the one at position, then rebuilds. A position outside the
	 * directory removes nothing.
	 */
	public static DiskImage deletePrg(DiskImage image, int position) {

		try
		{
			List<Pair<CbmFile, byte[]>> files = new ArrayList<Pair<CbmFile, byte[]>>();
			
			for (int i = 0; i < image.getDisk().getDiskFiles().size(); i++)
			{
				if (i != position)
				{
					if (image.getCbmFile(i).getFileType()==FileType.DEL)
						files.add(Pair.of(new CbmFile(image.getCbmFile(i)), new byte [] {}));
					else
						files.add(Pair.of(new CbmFile(image.getCbmFile(i)), image.getFileData(i)));
				}
			}
			
			return generateNewDiskImageFromOld(image, files);
			
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Moves the entry at the file's directory position so that it lands before the entry found at
	 * the adjusted target. It returns the rebuilt image and the entry's new index.
	 */
	public static Pair<DiskImage, Integer> movePrgs(DiskImage diskImage, Pair<CbmFile, byte[]> cbmFile, int toTmp)
			throws RuntimeException {
		try {
			ArrayList<Pair<CbmFile, byte[]>> files = new ArrayList<Pair<CbmFile,byte[]>>();
			
			for (int i = 0; i < diskImage.getDisk().getDiskFiles().size(); i++)
			{
				if (diskImage.getCbmFile(i).getFileType()==FileType.DEL)
					files.add(Pair.of(new CbmFile(diskImage.getCbmFile(i)), new byte [] {}));
				else
					files.add(Pair.of(new CbmFile(diskImage.getCbmFile(i)), diskImage.getFileData(i)));
				
			}

			int from = cbmFile.getLeft().getDirPosition();
			// Dropping a file just below itself skips one more slot. With from 2 and toTmp 3, to
			// becomes 4: entry 4 shifts to index 3 once entry 2 is removed, and the moved file is
			// inserted at 3. With from 3 and toTmp 1, the moved file lands at index 1.
			int to = (from + 1 == toTmp ? toTmp + 1 : toTmp);
				
			Pair<CbmFile, byte[]> fromFile = files.get(from);
			
			// A target equal to the entry count moves the file to the end. The returned index is
			// then the original entry count, for example 5 for a five-entry directory.
			if (files.size() == to)
			{
				files.remove(fromFile);
				files.add(fromFile);
				
				return Pair.of(generateNewDiskImageFromOld(diskImage, files), diskImage.getDisk().getDiskFiles().size());
			}
			else
			{
				Pair<CbmFile, byte[]> toFile = files.get(to);
				
				files.remove(fromFile);
				// The target is looked up again after the removal, because removing an earlier
				// entry shifts every later index down by one.
				int indexOfToFile = files.indexOf(toFile); 
				files.add(indexOfToFile, fromFile);
				
				return Pair.of(generateNewDiskImageFromOld(diskImage, files), indexOfToFile);
			}
			
			
		}  catch (Exception cbmE) {
			throw new RuntimeException(cbmE);
		}

	}
	
	/**
	 * Copies every source entry with its data and appends them after the target's entries. The
	 * rebuilt image is created at the target's file.
	 */
	public static DiskImage appendImageTo(File source, File target) throws RuntimeException {
		try {
			DiskImage sourceImage = ExtDroidUtils.openDiskImage(source);
			DiskImage targetImage = ExtDroidUtils.openDiskImage(target);

			sourceImage.readDirectory();
			targetImage.readDirectory();
			
			List<Pair<CbmFile, byte[]>> entries = new ArrayList<Pair<CbmFile,byte[]>>();
			
			for (int i = 0; i < sourceImage.getDisk().getDiskFiles().size(); i++)
			{
				entries.add(Pair.of(sourceImage.getCbmFile(i), sourceImage.getFileData(i)));
			}
			
			return appendCbmFilesToExistingDiskImage(targetImage, entries);
		}  catch (CbmException cbmE) {
			throw new RuntimeException(cbmE);
		}
	}
	
	/**
	 * Creates a blank image of the source's type and format at the source's file, with the same
	 * disk name and id. It then saves each entry in list order and returns the new in-memory
	 * image.
	 */
	private static DiskImage generateNewDiskImageFromOld(DiskImage sourceDiskImage, List<Pair<CbmFile, byte[]>> entries)
	{
		StringConsoleStream stream = new StringConsoleStream();
		DiskImage diskImage = null;
		
		// Only D64, D71 and D81 sources are handled.
		if (sourceDiskImage.getDiskImageType() == DiskImageType.D64)
			diskImage = new D64(stream);
		else if (sourceDiskImage.getDiskImageType() == DiskImageType.D71)
			diskImage = new D71(stream);
		else if (sourceDiskImage.getDiskImageType() == DiskImageType.D81)
			diskImage = new D81(stream);
		
			diskImage.setImageFormat(sourceDiskImage.getImageFormat());
			diskImage.saveNewImage(sourceDiskImage.getFile(), sourceDiskImage.getBam().getDiskName(), String.valueOf(sourceDiskImage.getBam().getDiskId()), false);
			
			for (int i = 0; i < entries.size(); i++)
			{
				CbmFile cbmFileOrig = entries.get(i).getLeft();
				CbmFile cbmFile = new CbmFile(cbmFileOrig);
				
				// Entries of zero blocks are saved with length 0; all others use their full data
				// length. Any save that returns false throws ERROR_SAVING_DISK.
				if (cbmFile.getSizeInBlocks() == 0)
				{
					if (!diskImage.saveFile(cbmFile, false, entries.get(i).getRight(), 0))
						throw new Assembly64Exception(ErrorCode.ERROR_SAVING_DISK);
				}
				else
				{
					if (!diskImage.saveFile(cbmFile, false, entries.get(i).getRight(), entries.get(i).getRight().length))
						throw new Assembly64Exception(ErrorCode.ERROR_SAVING_DISK);
				}
			}
			
			return diskImage;
	}
	
	/**
	 * Creates the image at fullPath, then saves each entry and writes the file after each one.
	 */
	public static boolean createNewD64ContainingPrg(String fullPath, List<Pair<CbmFile, byte[]>> entries, String diskLabel, String diskId, DiskImageType type) {
		StringConsoleStream stream = new StringConsoleStream();
		
		DiskImage diskImage = null;
		
		if (type == DiskImageType.D64)
			diskImage = new D64(stream);
		else if (type == DiskImageType.D71)
			diskImage = new D71(stream);
		else if (type == DiskImageType.D81)
			diskImage = new D81(stream);

		diskImage.setImageFormat(type);
		
		diskImage.saveNewImage(new File(fullPath), diskLabel, diskId);
		
		// Holds only the result of the last saveAs. With no entries it stays false.
		boolean partSave = false;
		for (int i = 0; i < entries.size(); i++)
		{
			CbmFile cbmFileOrig = entries.get(i).getLeft();
			CbmFile cbmFile = new CbmFile(cbmFileOrig);
			
			if (cbmFile.getSizeInBlocks() == 0)
				diskImage.saveFile(cbmFile, false, entries.get(i).getRight(), 0);
			else
				diskImage.saveFile(cbmFile, false, entries.get(i).getRight(), entries.get(i).getRight().length);
			
			partSave = diskImage.saveAs(new File(fullPath));
		}
		
		return partSave;
	}
	
	/**
	 * This method and toggleClosed change the entry in place at its directory position and return
	 * the same image.
	 */
	public static DiskImage toggleLock(DiskImage diskImage, CbmFile sourceFile, boolean locked) 
	{
		ExecutorUtil.executeUnchecked(() -> diskImage.lockFile(sourceFile.getDirPosition(), locked));
		return diskImage;
	}
	
	public static DiskImage toggleClosed(DiskImage diskImage, CbmFile sourceFile, boolean closed) 
	{
		ExecutorUtil.executeUnchecked(() -> diskImage.closeFile(sourceFile.getDirPosition(), closed));
		return diskImage;
	}

	public static void saveDisk(DiskImage diskImage, String path) {
		saveDisk(diskImage, new File(path));
	}

	/**
	 * A false result from saveAs becomes a RuntimeException.
	 */
	public static void saveDisk(DiskImage diskImage, File file) {
		if (!diskImage.saveAs(file))
			throw new RuntimeException("Unable to save disk");
	}

	/**
	 * Builds the combined list of existing and new entries. It also saves the new entries into
	 * diskImage itself, then returns a rebuilt image made from that list.
	 */
	public static DiskImage appendPrgToExistingD64(DiskImage diskImage, List<Pair<CbmFile, byte[]>> entries) {
		List<Pair<CbmFile, byte[]>> files = getPrgsFromDiskImage(diskImage);
		files.addAll(entries);
		for (int i = 0; i < entries.size(); i++) {
			CbmFile cbmFileOrig = entries.get(i).getLeft();
			CbmFile cbmFile = new CbmFile(cbmFileOrig);

			if (cbmFile.getSizeInBlocks() == 0)
			{
				diskImage.saveFile(cbmFile, false, entries.get(i).getRight(), 0);
			}
			else
			{
				diskImage.saveFile(cbmFile, false, entries.get(i).getRight(), entries.get(i).getRight().length);
			}

		}
		return generateNewDiskImageFromOld(diskImage, files);
	}

	/**
	 * Matches the directory name without regard to case and takes the first hit. If nothing
	 * matches, the error surfaces as RUNTIME_ERROR.
	 */
	public static File createPrgFromD64(File d64File, String filename) {
		try {
			DiskImage diskImage = ExtDroidUtils.openDiskImage(d64File);
			diskImage.readDirectory();

			Optional<DiskFile> first = diskImage.getDisk().getDiskFiles()
				.stream()
				.filter(item -> filename.toLowerCase().equals(item.getName().toLowerCase()))
				.findFirst();
	
			if (!first.isPresent())
				throw new IllegalArgumentException("Not supported");
	
			// The matched entry's file number is used as the position, and the image is opened
			// again there.
			return createPrgFromD64(d64File, first.get().getFileNum());
		}
		catch(Exception e)
		{
			throw new Assembly64Exception(ErrorCode.RUNTIME_ERROR, e);
		}
	}
	
	public static File createPrgFromD64(File d64File, Integer position) 
	{
		try {
			DiskImage diskImage = ExtDroidUtils.openDiskImage(d64File);
			// Always writes to prgFromD64.prg in the temp folder, replacing any earlier output.
			File target = new File(PathService.getInstance().getTmpFolder() + "/prgFromD64.prg");
			FileUtils.writeByteArrayToFile(target, diskImage.getFileData(position));
			return target;
		}
		catch(Exception e)
		{
			throw new Assembly64Exception(ErrorCode.RUNTIME_ERROR, e);
		}
	}
	
	/**
	 * Copies the given positions in argument order; a position that throws CbmException is left
	 * out. The result goes to the fixed d64WithOnePrg.d64 temp file.
	 */
	public static File createNewD64FromPrg(DiskImage diskImage, int... items)
	{

		List<Pair<CbmFile, byte[]>> files = new ArrayList<Pair<CbmFile,byte[]>>();
		
		IntStream.of(items).forEach(item -> 
		{
			try {files.add(Pair.of(diskImage.getCbmFile(item), diskImage.getFileData(item)));} 
			catch (CbmException e) { }
		
		});
		
		
		File createdFile = new File(PathService.getInstance().getTmpFolder() + "/d64WithOnePrg.d64");

		createNewD64ContainingPrg(createdFile.getAbsolutePath(), files, "ASSEMBLY64", "10");
		
		return createdFile;
		
	}
	
	
}
