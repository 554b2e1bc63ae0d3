package se.draletro.assembly64.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A stored dir-art: a name and its raw directory-name rows (Jackson writes each row as base64).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DirArt {

	private int id;
	private String name;
	private List<byte[]> rows;

	public DirArt() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<byte[]> getRows() {
		return rows;
	}

	public void setRows(List<byte[]> rows) {
		this.rows = rows;
	}
}
