/*
 * Record of one preset value; the simple factories leave id null, and leave name null too when it
 * is omitted.
 */
package se.draletro.assembly64.model;

public record PresetEntry(Integer id, String aqlKey, String name) {

  public static PresetEntry simple(String aqlKey) {
    return new PresetEntry(null, aqlKey, null);
  }

  public static PresetEntry simple(String aqlKey, String name) {
    return new PresetEntry(null, aqlKey, name);
  }
}
