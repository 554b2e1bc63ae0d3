/*
 * Contract for boolean settings stored by string key and read back with a default.
 */
package se.draletro.assembly64.service;

public interface MainTreeExpandedStateDB {

    boolean hasSetting(String key);
    void addSetting(String key, boolean value);
    boolean getSetting(String key, boolean defaultvalue);

}
