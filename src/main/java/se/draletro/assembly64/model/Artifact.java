/*
 * Describes an installable content package, read from JSON (unknown properties ignored, "id"
 * mapped to databaseId) or made by one of three factories for local, private and user-collection
 * content. Besides the descriptive fields it carries install and update state that other code
 * reads and sets through its setters. When deltas pass through setDeltas they are sorted by
 * version and stored unmodifiable. Paths come from joining prefix and folder in two different
 * ways.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import se.draletro.assembly64.Support;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Artifact {

	/**
	 * Every instance starts as REMOTE through the protected constructor, and the factories then
	 * replace it.
	 */
	protected ArtifactType type;
	private String databaseId;
	protected String name;
	private String folder;
	private String version;
	private String baseDir;
	private String file;
	private String oldFolder;
	private Boolean createDelta;
	private Boolean dynamicImport;
	private List<ArtifactDelta> deltas;
	/**
	 * Starts at 1000 unless JSON or a subclass sets another value.
	 */
	private Integer entries = 1000;
	private String description;
	private String prefix;
	private Boolean hero;
	private int privateDirId;
	private Integer packageDepth;

	/**
	 * Install and update state; these flags and currentInstallingId change through their setters,
	 * never through the factories.
	 */
	private boolean markedForUpdate;
	private boolean updating;
	private Long currentInstallingId;
	private boolean backgroundUpdate;
	private boolean newContent;
	/**
	 * Set by userCollectionArtifact and null for the other factories.
	 */
	private Long userCollectionId;
	private Long userCollectionChecksum;
	private Boolean isCollectionMine;

	protected Artifact() {
		this.type = ArtifactType.REMOTE;
	}

	/**
	 * folder, name and oldFolder all take the given name. No databaseId, version or deltas are
	 * set.
	 */
	public static Artifact localArtifact(String prefix, String name, ArtifactType type) {
		var instance = new Artifact();

		instance.type = type;
		instance.oldFolder = name;
		instance.prefix = prefix;
		instance.folder = name;
		instance.name = name;

		// As there is no delta in this type of artifact this will always be a hero.
		instance.hero = true;
		return instance;
	}

	/**
	 * Unlike the other factories, this one leaves oldFolder and hero unset, so getOldFolder
	 * returns null and getHero returns false.
	 */
	public static Artifact privateArtifact(String prefix, String name, ArtifactType type, int privateDirId) {
		var instance = new Artifact();

		instance.type = type;
		instance.privateDirId = privateDirId;
		instance.prefix = prefix;
		instance.name = name;
		instance.folder = name;

		return instance;
	}

	/**
	 * Sets the same fields as localArtifact, plus the collection id, checksum and ownership flag,
	 * which are stored as given, nulls included.
	 */
	public static Artifact userCollectionArtifact(String prefix, String name, ArtifactType type, Long userCollectionId, Long userCollectionChecksum, Boolean isCollectionMine) {
		var instance = new Artifact();

		instance.type = type;
		instance.oldFolder = name;
		instance.prefix = prefix;
		instance.folder = name;
		instance.name = name;

		// As there is no delta in this type of artifact this will always be a hero.
		instance.hero = true;

		instance.userCollectionId = userCollectionId;
		instance.userCollectionChecksum = userCollectionChecksum;
		instance.isCollectionMine = isCollectionMine;
		return instance;
	}
	
	/**
	 * Returns the stored Boolean, which is null for instances that userCollectionArtifact did not
	 * make or was given null.
	 */
	public Boolean isCollectionMine() {
		return isCollectionMine;
	}
	
	public Long getUserCollectionChecksum() {
		return userCollectionChecksum;
	}

	public Long getUserCollectionId() {
		return userCollectionId;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getPrefixAndFolder() {
		// Joins without a separator and lowercases: prefix "A/" and folder "Demos" give "a/demos".
		// A null part becomes the text "null".
		return StringUtils.lowerCase(prefix + folder);
	}

	/**
	 * A null artifact.
	 */
	public static Artifact nullArtifact() {
		// Callers must null-check the result.
		return null;
	}

	public Long getCurrentInstallingId() {
		return currentInstallingId;
	}

	public void setCurrentInstallingId(Long currentInstallingId) {
		this.currentInstallingId = currentInstallingId;
	}

	public ArtifactType getType() {
		return type;
	}

	public String getDatabaseId() {
		return databaseId;
	}

	/**
	 * Maps the JSON property "id" onto databaseId.
	 */
	@JsonSetter("id")
	public void setDatabaseId(String databaseId) {
		this.databaseId = databaseId;
	}

	public String getName() {
		return name;
	}

	public String getFolder() {
		return folder;
	}

	public String getAbsoluteInstallationPath() {
		// Unlike getPrefixAndFolder, this inserts "/" and keeps the case: "Lib" and "Demos" give
		// "Lib/Demos".
		return prefix + "/" + folder;
	}

	public String getVersion() {
		return version;
	}

	public String getBaseDir() {
		return baseDir;
	}

	public String getFile() {
		return file;
	}

	public Boolean isCreateDelta() {
		return createDelta;
	}

	public Boolean isDynamicImport() {
		return dynamicImport;
	}

	public String getOldFolder() {
		return oldFolder;
	}

	public List<ArtifactDelta> getDeltas() {
		return deltas;
	}

	private void setDeltas(List<ArtifactDelta> deltas) {
		// Orders deltas by the ascending integer from Support.getVersionAsInteger: deltas whose
		// versions map to 5 and 3 end up with 3 first.
		Comparator<ArtifactDelta> d = (d1, d2) -> {
			Integer v1 = Support.getVersionAsInteger(d1.getVersion());
			Integer v2 = Support.getVersionAsInteger(d2.getVersion());

			if (v1 > v2) {
				return 1;
			}
			if (v1 < v2) {
				return -1;
			} else {
				return 0;
			}

		};

		// Sorts the caller's list itself, so the caller also sees the new order. A null list
		// throws here.
		deltas.sort(d);
		
		// The list is sorted in place and stored unmodifiable.
		this.deltas = Collections.unmodifiableList(deltas);
	}

	public Integer getEntries() {
		return entries;
	}

	public String getDescription() {
		return description;
	}

	public boolean isMarkedForUpdate() {
		return markedForUpdate;
	}

	public void setUpdating(boolean updating) {
		this.updating = updating;
	}

	public boolean isUpdating() {
		return updating;
	}

	public void setMarkedForUpdate(boolean markedForUpdate) {
		this.markedForUpdate = markedForUpdate;
	}

	public Boolean getHero() {
		// Treats an unset hero as false, so the result is never null.
		return hero != null && hero;
	}

	public boolean isBackgroundUpdate() {
		return backgroundUpdate;
	}

	public void setBackgroundUpdate(boolean backgroundUpdate) {
		this.backgroundUpdate = backgroundUpdate;
	}

	public boolean isNewContent() {
		return newContent;
	}

	public void setNewContent(boolean newContent) {
		this.newContent = newContent;
	}

	public int getPrivateDirId() {
		return privateDirId;
	}

	public Integer getPackageDepth() {
		return packageDepth;
	}

	public void setPackageDepth(Integer packageDepth) {
		this.packageDepth = packageDepth;
	}
}
