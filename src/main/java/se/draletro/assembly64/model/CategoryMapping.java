/*
 * Read-only category description from JSON, including the download-all levels the category
 * supports.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CategoryMapping {
	
	private String name;
	private String description;
	private Integer id;
	private String type;
	private String groupingName;
	private List<Integer> availableDownloadAllLevels;
	
	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getType() {
		return type;
	}

	public String getGroupingName() {
		return groupingName;
	}

	public List<Integer> getAvailableDownloadAllLevels() {
		return availableDownloadAllLevels;
	}

	public boolean isAddable(int level) {
		// True only when the level list exists, is non-empty and contains the level. With levels
		// [1, 2], isAddable(2) is true and isAddable(3) is false.
		return this.availableDownloadAllLevels != null && this.availableDownloadAllLevels.size() > 0 && this.availableDownloadAllLevels.contains(level);
	}
}
