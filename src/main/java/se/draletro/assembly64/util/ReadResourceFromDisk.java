/*
 * Loads a classpath resource as a list of its text lines, resolving the path against the given
 * class or, by default, Main.
 */
package se.draletro.assembly64.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import se.draletro.assembly64.fx.Main;

public class ReadResourceFromDisk {
  public static List<String> readResource(final Class clazz, String path) {
    List<String> content = new ArrayList();
    // The reading lambda can throw IOException, which it passes to executeUnchecked. Closing the
    // BufferedReader also closes the reader and the stream beneath it.
    ExecutorUtil.executeUnchecked(() -> {
          // A path without a leading slash resolves relative to the package of clazz.
          InputStream mappingStream = clazz.getResourceAsStream(path);
          InputStreamReader ior = new InputStreamReader(mappingStream);

          try (BufferedReader br = new BufferedReader(ior)) {

            String line = null;

            while ((line = br.readLine()) != null) {
              content.add(line);
            }
          }
        }
    );
    return content;
  }

  public static List<String> readResource(String path) {
    return readResource(Main.class, path);
  }
}
