/*
 * Mutable description of a content collection that implements ContentCollectionInfo and maps to
 * and from JSON. It holds name, id, checksum, visibility, ownership, followers, owner alias and
 * type. The four-argument constructor leaves publicList, mine, followers and ownerAlias null, the
 * eight-argument one sets them all, and the no-argument one lets Jackson create instances.
 * collectionType is the only field without a setter.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ContentCollection implements ContentCollectionInfo  {
	
	private String name;
	private Long id;
	private Long checksum;
	private Boolean publicList;
	private Boolean mine;
	private Integer followers;
	private String ownerAlias;
	/**
	 * Set only through the constructors; the no-argument one leaves it null.
	 */
	private ContentCollectionEnum collectionType;
	
	public ContentCollection(String name, Long id, Long checksum, ContentCollectionEnum collectionType) {
		this.name = name;
		this.id = id;
		this.checksum = checksum;
		this.collectionType = collectionType;
	}
	
	/**
	 * The parameter order differs from the field order: ownerAlias comes before followers.
	 */
	public ContentCollection(String name, Long id, Long checksum, Boolean publicList, Boolean mine, String ownerAlias, Integer followers, ContentCollectionEnum collectionType) {
		this.name = name;
		this.id = id;
		this.checksum = checksum;
		this.publicList = publicList;
		this.mine = mine;
		this.ownerAlias = ownerAlias;
		this.followers = followers;
		this.collectionType = collectionType;
	}

	public ContentCollection() {

	}

	@Override
	public String getName() {
		// Upper-cases the first letter while setName stores the name as given: "chiptunes" is
		// returned as "Chiptunes", and null stays null.
		return StringUtils.capitalize(name);
	}
	
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getChecksum() {
		return checksum;
	}
	
	public void setChecksum(Long checksum) {
		this.checksum = checksum;
	}
	
	@Override
	public Boolean getPublicList() {
		return this.publicList;
	}
	
	@Override
	public Boolean getMine() {
		return this.mine;
	}
	
	@Override
	public Integer getFollowers() {
		return this.followers;
	}
	
	@Override
	public String getOwnerAlias() {
		return this.ownerAlias;
	}
	
	public void setPublicList(Boolean publicList) {
		this.publicList = publicList;
	}

	public void setMine(Boolean mine) {
		this.mine = mine;
	}

	public void setFollowers(Integer followers) {
		this.followers = followers;
	}

	public void setOwnerAlias(String ownerAlias) {
		this.ownerAlias = ownerAlias;
	}

	@Override
	public ContentCollectionEnum getCollectionType() {
		return this.collectionType;
	}
}
