/*
 * Describes one release read from JSON, with unknown properties skipped. Null fields are left out
 * when it is written, and the stripped path is never written. toSearchResult copies its name,
 * group, id, category and year into a new SearchResultItem.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReleaseInfo implements MetaDataFields {

  private String name;
  private String group;
  private String year;
  private String path;
  private String strippedPath;
  private String id;
  private String type;
  private Integer category;

  /**
   * Protected, so instances come from subclasses or from reflective creation rather than from
   * plain new calls.
   */
  protected ReleaseInfo() {
  }

  /**
   * Copies year only when it is non-empty, and then it must be a whole number: "1989" becomes
   * 1989, while other text makes Integer.valueOf throw NumberFormatException. The other fields are
   * copied as they are.
   */
  public static SearchResultItem toSearchResult(ReleaseInfo metadata) {
    SearchResultItem item = new SearchResultItem();
    item.setCategory(metadata.getCategoryId());
    item.setName(metadata.getName());
    item.setItemId(metadata.getItemId());
    item.setGroup(metadata.getGroup());
    if (StringUtils.isNotEmpty(metadata.getYear())) {
      item.setYear(Integer.valueOf(metadata.getYear()));
    }
    return item;
  }

  public void setStrippedPath(String strippedPath) {
    this.strippedPath = strippedPath;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void setId(String id) {
    this.id = id;
  }

  @JsonIgnore
  public String getStrippedPath() {
    return strippedPath;
  }

  public String getItemId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public String getPath() {
    return path;
  }

  public String getGroup() {
    return group;
  }

  public String getName() {
    return name;
  }

  public String getYear() {
    return year;
  }

  public Integer getCategoryId() {
    return category;
  }
}
