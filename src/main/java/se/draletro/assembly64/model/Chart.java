/*
 * Named list of search result entries for a chart, mapped to and from JSON. Unknown properties are
 * ignored and null fields are left out on output.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Chart {
	
	private String name;
	private List<SearchResultItem> entries;

	public List<SearchResultItem> getEntries() {
		return entries;
	}
	public String getName() {
		return name;
	}
	/**
	 * Stores the list as given, without copying it.
	 */
	public void setEntries(List<SearchResultItem> entries) {
		this.entries = entries;
	}
	public void setName(String name) {
		this.name = name;
	}
}
