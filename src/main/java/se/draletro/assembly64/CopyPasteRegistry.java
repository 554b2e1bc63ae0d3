/*
 * Keeps at most one pending clipboard entry in a static field: the files, a cut flag, and the tree
 * folders to refresh after pasting. Each add overwrites the previous entry. get hands the entry
 * out and clears it, so one add is pasted at most once.
 */
package se.draletro.assembly64;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TreeItem;

import org.apache.commons.lang3.tuple.Triple;

import se.draletro.assembly64.model.tree.ArtifactFile;
import se.draletro.assembly64.model.tree.ArtifactFolder;
import se.draletro.assembly64.model.tree.TreeBaseParent;

/**
 * Registry for storing either a directory or a list of files for copy-pasting
 */
public class CopyPasteRegistry {
	
	private static Triple<List<File>, Boolean, List<TreeItem<TreeBaseParent>>> dirOrFiles;

	/**
	 * Folder items are kept, file items are replaced by their parent, and any other item is
	 * dropped; two files in one folder add that parent twice. A null list gives an empty refresh
	 * list.
	 */
	public static void add(List<File> dirOrFilesForCopy, boolean cut, List<TreeItem<TreeBaseParent>> foldersToRefreshOnPaste) {
		List<TreeItem<TreeBaseParent>> effectiveFoldersToRefresh = new ArrayList<>();
		if (foldersToRefreshOnPaste != null) {
			foldersToRefreshOnPaste.stream().forEach(item -> {
				if (item.getValue() instanceof ArtifactFolder) {
					effectiveFoldersToRefresh.add(item);
				} else if (item.getValue() instanceof ArtifactFile) {
					effectiveFoldersToRefresh.add(item.getParent());
				}
			});
		}
		dirOrFiles = Triple.of(dirOrFilesForCopy, cut, effectiveFoldersToRefresh);
	}
	
	/**
	 * Records a plain copy: cut is false and nothing is refreshed.
	 */
	public static void add(List<File> dirOrFilesForCopy) {
		add(dirOrFilesForCopy, false, null);
	}
	
	public static boolean hasFilesToBePasted() {
		return dirOrFiles != null;
	}
	
	public static Triple<List<File>, Boolean, List<TreeItem<TreeBaseParent>>> get() {
		// Returns null when nothing is pending, and afterwards hasFilesToBePasted is false.
		Triple<List<File>, Boolean, List<TreeItem<TreeBaseParent>>> dirOrFilesTmp = dirOrFiles;
		dirOrFiles = null;
		return dirOrFilesTmp;
	}
	
}
