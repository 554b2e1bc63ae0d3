/*
 * Recursively collects every file under a base directory whose extension is in the accepted list,
 * using Commons IO, and prints how many were found. Both methods do the same thing and return
 * null.
 */
package se.draletro.assembly64.trie;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;

public class DirectoryTree {

	
	/**
	 * Extensions are given without the leading dot, as FileUtils.listFiles expects for its suffix
	 * filter.
	 */
	public static final String[] VALID_FILETYPES = new String[] {"p00", "d64", "t64", "d81", "d71", "prg", "tap", "crt", "sid", "bin", "g64", "atxt"};
	
	public TrieNode<File> getDirectoryTree(File base, String pattern) {
		Collection<File> files = FileUtils.listFiles(base, VALID_FILETYPES, true);
		System.out.println(files.size());
		return null;
	}
	
	public TrieNode<File> getDirectoryTree2(File base, String pattern) {
		Collection<File> files = FileUtils.listFiles(base, VALID_FILETYPES, true);
		System.out.println(files.size());
		return null;
	}

}
