/*
 * Answers platform questions for the running JVM and loads platform-specific data. OS checks come
 * from commons-lang SystemUtils and the Apple CPU type from the sysctl brand string. A
 * per-platform JSON dictionary is read from the classpath. The brand string and the dictionary are
 * both cached after they are first loaded. Platform details can also be fetched from the backend
 * server over HTTP.
 */
package se.draletro.assembly64.service;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.PlatformInfo;

public class PlatformInfoService {

  private static final String APPLE_SILICON = "apple m";

  private static final String APPLE_INTEL = "intel";

  private static Logger LOGGER = LoggerFactory.getLogger(PlatformInfoService.class);

  private static PlatformInfoService instance = new PlatformInfoService();

  private Map<String, String> platformDb;

  private String macOsBrandString;

  private String brandString = "";

  private PlatformInfoService() {
  }

  public static PlatformInfoService getInstance() {
    return instance;
  }

  /**
   * Sends a GET to "/leet/platforminfo/" plus the platform on the backend server and maps the
   * response to PlatformInfo.
   */
  public PlatformInfo getPlatformInfo(String platform) throws Exception {
    return Support.getClient().target(Support.getBackendServer()).path("/leet/platforminfo/" + platform).request()
        .get(PlatformInfo.class);
  }

  /**
   * Loaded from platforms/<prefix>/platform.json on the classpath the first time it is needed.
   * Failures are wrapped in RuntimeException and leave the cache null, so the next call tries
   * again.
   */
  public Map<String, String> getPlatformDB() {
    try {
      if (platformDb == null) {
        LOGGER.info("Platformprefix:" + getPlaformPrefix());
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(
            "se/draletro/assembly64/fx/platforms/" + getPlaformPrefix() + "/platform.json")) {
          String res = IOUtils.toString(in);
          platformDb = JsonPersistService.getInstance().getDictionaryFromString(res);
        }
      }
      return platformDb;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getPlatformDBSetting(String key) {
    try {
      return getPlatformDB().get(key);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Linux also counts as "osx" here, because getPlaformPrefix maps it that way; isWin is just the
   * negation of this check.
   */
  public Boolean isOSX() {
    return getPlaformPrefix().equals("osx");
  }

  public Boolean isWin() {
    return !isOSX();
  }

  public void openFolder(File path) throws RuntimeException {
    openFolder(path.getAbsolutePath());
  }

  public void openFolder(String path) throws RuntimeException {
    try {
      Desktop.getDesktop().open(new File(path));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public Boolean isPureLinux() {
    return SystemUtils.IS_OS_LINUX;
  }

  /**
   * Windows maps to "win" and both macOS and Linux map to "osx"; any other OS throws
   * IllegalArgumentException.
   */
  public String getPlaformPrefix() {
    if (isWindows()) {
      return "win";
    } else if (isApple() || isLinux()) {
      return "osx";
    }
    throw new IllegalArgumentException("Unknown platform");
  }

  public boolean isWindows() {
    return SystemUtils.IS_OS_WINDOWS;
  }

  public boolean isLinux() {
    return SystemUtils.IS_OS_LINUX;
  }

  public boolean isAppleSilicon() {
    return SystemUtils.IS_OS_MAC && getBrandString().toLowerCase().startsWith(APPLE_SILICON);
  }

  public boolean isApple() {
    return SystemUtils.IS_OS_MAC;
  }

  public boolean isAppleIntel() {
    return SystemUtils.IS_OS_MAC && getBrandString().toLowerCase().startsWith(APPLE_INTEL);
  }

  /**
   * Runs sysctl only while the cached value is empty. The first output line is kept even when the
   * exit status is non-zero. I/O errors and interruptions are printed, and the current value is
   * returned.
   */
  private String getBrandString() {
    if (brandString.length() > 0) {
      return brandString;
    }
    ProcessBuilder pb = new ProcessBuilder("sysctl", "-n", "machdep.cpu.brand_string");
    try {
      Process p = pb.start();
      try (BufferedReader br = p.inputReader()) {
        brandString = br.readLine();
        int status = p.waitFor();
        if (status == 0) {
          LOGGER.info("Got brand string {}", brandString);
        }
      } finally {
        p.getOutputStream().close();
        p.getErrorStream().close();
      }
    } catch (InterruptedException | IOException x) {
      x.printStackTrace();
    }
    return brandString;
  }
}
