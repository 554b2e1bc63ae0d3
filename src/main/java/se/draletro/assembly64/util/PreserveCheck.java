/*
 * Decides which files of a C64 disk image are worth a preservation check, and fingerprints content
 * for comparison. Image containers are recognised by extension, and candidates are PRG entries
 * with data and an allowed name. Content is cut into chunks, each chunk is hashed with MD5, and
 * the hashes can be joined into one string. Image-container content is cut into up to eight equal
 * slices, while other content is cut into eight sector chunks sized from a table of lengths.
 */
package se.draletro.assembly64.util;

import droid64.d64.DiskImage;
import droid64.db.DiskFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class PreserveCheck {
  /**
   * isImagesContainer matches these against the end of a lowercased path, so "GAME.D64" counts.
   */
  public static final String[] imageContainers = new String[]{"d64", "d71", "d81", "t64"};

  /**
   * Names are compared exactly, so a dash name of a different length or case still passes.
   */
  private static final List<String> nonOkNames = Arrays.asList(
      "----------------", "****************", "````````````````", "````````````````");


  public static boolean isImagesContainer(String path) {
    return StringUtils.endsWithAny(path.toLowerCase(), PreserveCheck.imageContainers);
  }

  public static boolean isFileCandidateForPreserveCheck(DiskImage diskImage, int position) {
    DiskFile diskFile = diskImage.getDisk().getDiskFiles().get(position);

    // Any exception while reading the type or the data makes the file a non-candidate instead of
    // failing the caller.
    try {
      return diskFile.getFileType().name().equals("PRG")
          && diskImage.getFileData(position).length > 0
          && !nonOkNames.contains(diskFile.getName());
    } catch (Exception e) {
      return false;
    }
  }


  /**
   * Reads data[1] and then data[0], each as two lowercase hex digits. Bytes 0x01, 0x08 give
   * "0801". The array needs at least two bytes.
   */
  public static String getSyslineFromPrg(byte[] data) {
    return (StringUtils.leftPad(Integer.toHexString(Byte.toUnsignedInt(data[1])), 2, "0") +
        StringUtils.leftPad(Integer.toHexString(Byte.toUnsignedInt(data[0])), 2, "0"));
  }

  public static String getCheckSumsAsString(byte[] contentOrig, boolean isImageContainer) {
    return getCheckSums(contentOrig, isImageContainer).stream().collect(Collectors.joining(","));
  }

  /**
   * Produces one 32-character lowercase MD5 hex string per chunk, in chunk order, so two contents
   * match only if every chunk matches.
   */
  public static List<String> getCheckSums(byte[] contentOrig, boolean isImageContainer) {
    List<String> cheksumList = new ArrayList();
    for (byte[] byteSlice : PreserveCheck.getCheckSumsChunks(contentOrig, isImageContainer)) {
      cheksumList.add(DigestUtils.md5Hex(byteSlice));
    }
    return cheksumList;
  }

  public static byte[][] getCheckSumsChunks(byte[] contentOrig, boolean isImageContainer) {
    // Image containers go through splitByteArray, which gives one or eight slices. All other
    // content goes through splitIntoSectors, which always gives eight chunks.
    return isImageContainer ? splitByteArray(contentOrig) : splitIntoSectors(contentOrig);
  }

  private static byte[][] splitByteArray(byte[] content) {
    // Null content becomes a single empty slice, so it hashes to the MD5 of empty input.
    if (content == null) {
      byte[][] res = new byte[1][1];
      res[0] = new byte[0];
      return res;
    }
    // Content under 8 bytes stays in one slice. Otherwise there are eight slices of
    // floor(length/8) bytes, and the last slice also takes the remainder. For 20 bytes, seven
    // slices of 2 bytes are followed by one of 6.
    int slices = content.length < 8 ? 1 : 8;
    int sliceLength = Math.floorDiv(content.length, slices);
    byte[][] slicedResult = new byte[slices][];
    for (int i = 0; i < slices; i++) {
      int len = i == (slices - 1) ? content.length - (i * sliceLength) : sliceLength;
      byte[] slice = new byte[i == (slices - 1) ? content.length - (i * sliceLength) : sliceLength];
      System.arraycopy(content, (i * sliceLength), slice, 0, len);
      slicedResult[i] = slice;
    }
    return slicedResult;
  }


  /**
   * Reads the whole file into memory and slices it like image-container content. An IOException is
   * rethrown unchecked.
   */
  public static byte[][] splitFile(File f) {
    try {
      return splitByteArray(Files.readAllBytes(f.toPath()));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Split data into sectors.
   *
   * @param cnt content to split.
   * @return sectors in a byte-array.
   */

  public static byte[][] splitIntoSectors(byte[] cnt) {
    // Always returns eight chunks cut by getBytesForSector: seven of up to sectorSize, and the
    // eighth from 7 * sectorSize to the end. For 60 bytes the size is 5, giving seven 5-byte chunks
    // and a last one of 25.
    byte[][] tmp = new byte[8][];
    for (int i = 0; i < 8; i++) {
      tmp[i] = getBytesForSector(cnt, i);
    }
    return tmp;
  }

  /**
   * splitIntoSectors cuts its chunks with this, so sector n here matches chunk n there. Sector 7
   * takes the rest.
   */
  public static byte[] getBytesForSector(byte[] data, int sector) {
    // Starts are clamped to the data length. For 40 bytes the sector size is 1, so sectors 0 to 6
    // hold one byte each and sector 7 holds bytes 7 to 39. For 3 bytes, sectors 3 to 7 are empty.
    int sectorSize = getSectorSize(data.length);
    if (sector == 7) {
      return Arrays.copyOfRange(data, Math.min(sector * sectorSize, data.length), data.length);
    }
    return Arrays.copyOfRange(data, Math.min(sector * sectorSize, data.length),
        Math.min(sector * sectorSize + sectorSize, data.length));
  }

  public static void print(byte[] content) {
    for (int i = 0; i < content.length; i++) {
      StringUtils.leftPad(Integer.toHexString(Byte.toUnsignedInt(content[i])), 2, "0");
    }
  }

  public static void print(byte[] content, byte[] content2) {
    String res = "";
    for (int i = 0; i < content.length; i++) {
      res = (StringUtils.leftPad(Integer.toHexString(Byte.toUnsignedInt(content[i])), 2, "0"));
      if (content[i] != content2[i]) {
        res = res + "*";
      }
    }
  }

  /**
   * Get size of a single sector.
   *
   * @param contentLenth content to verify.
   * @return the sector size.
   */
  public static int getSectorSize(int contentLenth) {
    // Thresholds run from largest to smallest with strict greater-than, so a length equal to a
    // boundary gets the next smaller size. 1,000,000 bytes gives 120000, and 50 gives 1.
    if (contentLenth > 1000000) {
      return 140000;
    } else if (contentLenth > 900000) {
      return 120000;
    } else if (contentLenth > 800000) {
      return 105000;
    } else if (contentLenth > 700000) {
      return 89000;
    } else if (contentLenth > 600000) {
      return 78000;
    } else if (contentLenth > 500000) {
      return 59000;
    } else if (contentLenth > 400000) {
      return 45000;
    } else if (contentLenth > 300000) {
      return 33000;
    } else if (contentLenth > 200000) {
      return 23000;
    } else if (contentLenth > 170000) {
      return 20000;
    } else if (contentLenth > 130000) {
      return 15000;
    } else if (contentLenth > 100000) {
      return 12000;
    } else if (contentLenth > 70000) {
      return 8000;
    } else if (contentLenth > 50000) {
      return 6000;
    } else if (contentLenth > 40000) {
      return 4700;
    } else if (contentLenth > 30000) {
      return 4000;
    } else if (contentLenth > 25000) {
      return 3000;
    } else if (contentLenth > 20000) {
      return 2200;
    } else if (contentLenth > 15000) {
      return 1800;
    } else if (contentLenth > 10000) {
      return 1000;
    } else if (contentLenth > 8000) {
      return 800;
    } else if (contentLenth > 6000) {
      return 600;
    } else if (contentLenth > 4000) {
      return 400;
    } else if (contentLenth > 3000) {
      return 300;
    } else if (contentLenth > 2000) {
      return 200;
    } else if (contentLenth > 1500) {
      return 170;
    } else if (contentLenth > 1000) {
      return 120;
    } else if (contentLenth > 700) {
      return 80;
    } else if (contentLenth > 500) {
      return 60;
    } else if (contentLenth > 400) {
      return 40;
    } else if (contentLenth > 300) {
      return 35;
    } else if (contentLenth > 200) {
      return 20;
    } else if (contentLenth > 150) {
      return 15;
    } else if (contentLenth > 100) {
      return 10;
    } else if (contentLenth > 70) {
      return 7;
    } else if (contentLenth > 50) {
      return 5;
    } else {
      // Lengths of 50 or less, including 0, use 1-byte sectors.
      return 1;
    }
  }
}
