/*
 * Holds one playlist's description, either read from JSON with unknown properties skipped or built
 * with the all-fields constructor. It carries the list's id and checksum, visibility and ownership
 * flags, owner alias, follower count and collection type. It also offers a lowercase form of the
 * name. Wrapper types let every field stay null when a value is absent.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import se.draletro.assembly64.service.PathService;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaylistInfo implements ContentCollectionInfo {

  private PathService pathService = PathService.getInstance();
  private String name;
  private Long id;
  private Long checksum;
  private Boolean publicList;
  private Boolean mine;
  private String ownerAlias;
  private Integer followers;
  private Boolean temporary;
  private ContentCollectionEnum collectionType;

  public PlaylistInfo() {
  }

  /**
   * Sets every field except temporary, which stays null, so getTemporary reports false for lists
   * made here.
   */
  public PlaylistInfo(String name, Long id,Long checksum, Boolean publicList, Boolean mine, String ownerAlias, Integer followers, ContentCollectionEnum collectionType) {
    this();
    this.name = name;
    this.id = id;
    this.checksum = checksum;
    this.publicList = publicList;
    this.mine = mine;
    this.ownerAlias = ownerAlias;
    this.followers = followers;
    this.collectionType = collectionType;

  }

  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @JsonIgnore
  public String getNameLowerCase() {
    return getName().toLowerCase();
  }

  public Integer getFollowers() {
    return followers;
  }

  public Boolean getPublicList() {
    return publicList;
  }

  public Long getChecksum() {
    return checksum;
  }

  public void setChecksum(Long checksum) {
    this.checksum = checksum;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPublicList(Boolean publicList) {
    this.publicList = publicList;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Boolean getMine() {
    return mine;
  }

  public void setMine(Boolean mine) {
    this.mine = mine;
  }

  public String getOwnerAlias() {
    return ownerAlias;
  }

  public void setOwnerAlias(String ownerAlias) {
    this.ownerAlias = ownerAlias;
  }

  public ContentCollectionEnum getCollectionType() {
    return collectionType;
  }

  public void setCollectionType(ContentCollectionEnum collectionType) {
    this.collectionType = collectionType;
  }

  public void setTemporary(Boolean temporary) {
    this.temporary = temporary;
  }

  /**
   * Turns a missing flag into false, so callers always get a non-null Boolean: never set gives
   * FALSE, and set to TRUE gives TRUE.
   */
  public Boolean getTemporary() {
    return temporary==null ? Boolean.FALSE : temporary;
  }

}
