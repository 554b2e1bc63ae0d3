package se.draletro.assembly64.model.sidify;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of a Sidify provider listing: item id, category, name and the SID file id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SidifyEntryInfo {

	private String id;
	private Integer category;
	private String name;
	private String fileId;

	public SidifyEntryInfo() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getCategory() {
		return category;
	}

	public void setCategory(Integer category) {
		this.category = category;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
}
