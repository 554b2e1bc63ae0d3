/*
 * Backs the tree's expanded-state store with SettingsService, boxing each boolean so the tree
 * state is saved with the other local settings.
 */
package se.draletro.assembly64.service;

public class PersistentMainTreeStateDB implements MainTreeExpandedStateDB {
   private static PersistentMainTreeStateDB instance = new PersistentMainTreeStateDB();
   private SettingsService settingsService = SettingsService.getInstance();

   public static PersistentMainTreeStateDB getInstance() {
      return instance;
   }

   private PersistentMainTreeStateDB() {
   }

   @Override
   public void addSetting(String key, boolean value) {
      settingsService.addSetting(key, Boolean.valueOf(value));
   }

   @Override
   public boolean getSetting(String key, boolean defaultIfNotFound) {
      return settingsService.getSettingBoolean(key, Boolean.valueOf(defaultIfNotFound));
   }

   @Override
   public boolean hasSetting(String key) {
      return settingsService.hasLocalDBSetting(key);
   }

}
