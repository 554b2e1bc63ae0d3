/*
 * Keeps the list of dir-art entries in memory, loaded from dirart_db.json in the db folder, and
 * writes the whole list back through JsonPersistService after every add, rename or delete. Each
 * entry's id is set to its list position after loading and after every change, so the int ids that
 * the public methods take are plain list indexes. If reading the file throws, the file is created
 * again and the list starts empty.
 */
package se.draletro.assembly64.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.draletro.assembly64.model.DirArt;
import se.draletro.assembly64.util.ExecutorUtil;

/**
 * Main persistence class for the dir-art items.<br>
 */
public class DirartService {

	 private static DirartService dirartService;
	 private JsonPersistService jsonPersistService;
	 private File dbFile;
	 private List<DirArt> dirarts;
	 private Object writeLock = new Object();
	 
	 public static DirartService getInstance() {
        if (dirartService == null) {
            dirartService = new DirartService();
        }
        return dirartService;
    }

    private DirartService() {
    	// The folder string is joined directly to the file name, so it has to end with a path
    	// separator.
    	dbFile = new File(PathService.getInstance().getDbFolderAsString() +"dirart_db.json");
    	createdDb();
    	jsonPersistService = JsonPersistService.getInstance();
    	try {
    		 dirarts = jsonPersistService.readList(DirArt.class, dbFile);
    		 tagList();
		}
    	catch (Exception e) {
			createdDb(true);
		}
    }

    private void tagList() {
    	for (int i = 0 ; i < dirarts.size() ;i++){
    		dirarts.get(i).setId(i);
    	}
	}

    
    private void createdDb() {
    	createdDb(false);
    }

    /**
     * With recreate false, an existing file is kept and the list is left to the read that follows;
     * a missing file, or recreate true, creates the file and sets an empty list.
     */
    private void createdDb(boolean recreate) {
        ExecutorUtil.executeSilently(() -> {
            if (!dbFile.exists() || recreate) {
            	dbFile.createNewFile();
            	dirarts = new ArrayList<>();
            }
        });
    	
    }


    public List<DirArt> getDirarts() {
    	return dirarts;
    }
    
    public DirArt getDirart(int id) {
    	return dirarts.get(id);
    }
    
    public void deleteDirart(int id) {
    	dirarts.remove(id);
    	storeAndTag();
    }
    
    /**
     * Writes first and then renumbers, so after a delete the ids close the gap: removing id 1 from
     * ids 0, 1, 2 leaves ids 0, 1.
     */
    private void storeAndTag() {
    	flushToDisk();
		tagList();
	}

	public void setName(int index, String name) {
		getDirart(index).setName(name);
    	storeAndTag();
    	
	}

	public void addDirart(String name, List<byte[]> dirartRows) {
		DirArt dirart = new DirArt();
		dirart.setName(name);
		dirart.setRows(dirartRows);
		dirarts.add(dirart);
    	storeAndTag();
    	
	}
	

	private void flushToDisk() {
		// The lock lets only one store write the file at a time.
		synchronized (writeLock) {
			try {
				jsonPersistService.store(dirarts, dbFile);
			} catch (Exception e) {
				// A failed store leaves the in-memory list as it is.
				e.printStackTrace();
			}
		}
	}



}
