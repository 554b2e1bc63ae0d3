/*
 * Stores a saved search as either a simple search, identified by its title, or an AQL query
 * identified by its name. Code outside the class creates instances through the two factories,
 * which set the type and fill only the fields that type uses.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.commons.lang3.StringUtils;

public class SavedSearch {

  public enum TYPE {
    SIMPLE, AQL;
  }

  private TYPE searchType;
  private String name;
  private String aql;
  private String title;

  /**
   * Uses the fixed name "simple" and leaves aql null.
   */
  public static SavedSearch ofSimpleSearch(String title) {
    SavedSearch savedSearch = new SavedSearch();
    savedSearch.searchType = TYPE.SIMPLE;
    savedSearch.name = "simple";
    savedSearch.title = title;
    return savedSearch;
  }

  /**
   * Stores the title argument as name and leaves the title field null.
   */
  public static SavedSearch ofAql(String title, String aql) {
    SavedSearch savedSearch = new SavedSearch();
    savedSearch.searchType = TYPE.AQL;
    savedSearch.name = title;
    savedSearch.aql = aql;
    return savedSearch;
  }

  private static String format(String str) {
    return StringUtils.isEmpty(str) ? null : str;
  }

  @JsonIgnore
  public boolean isSimpleSearch() {
    return TYPE.SIMPLE.equals(this.searchType);
  }

  public boolean isAqlSearch() {
    return TYPE.AQL.equals(this.searchType);
  }

  private SavedSearch() {
  }

  public String getTitle() {
    return title;
  }

  public String getAql() {
    return aql;
  }

  public String getName() {
    return name;
  }

  public TYPE getSearchType() {
    return searchType;
  }

  /**
   * Shows the title for simple searches and the name for AQL searches, matching the field each
   * factory fills.
   */
  @Override
  public String toString() {
    return this.searchType.equals(TYPE.SIMPLE) ? this.title : this.name;
  }
}
