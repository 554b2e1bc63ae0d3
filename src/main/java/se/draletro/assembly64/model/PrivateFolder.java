/*
 * Wraps a folder path as a File and derives its absolute form and its last name segment.
 */
package se.draletro.assembly64.model;

import java.io.File;

public class PrivateFolder {

  public File path;

  public PrivateFolder(String path) {
    // Rejects null here, so every later method can use path without a null check.
    if (path == null) throw new IllegalArgumentException("Path cannot be null");
    this.path = new File(path);
  }

  public boolean exists() {
    return path.exists();
  }

  public String asString() {
    return path.getAbsolutePath();
  }

  public File getPath() {
    return path;
  }

  /**
   * Turns backslashes into slashes, then keeps the text after the last slash, e.g.
   * "C:\\games\\demos" gives "demos".
   */
  public String getName() {
    String path = asString().replace("\\", "/");
    return path.substring(path.lastIndexOf("/") + 1);
  }

}
