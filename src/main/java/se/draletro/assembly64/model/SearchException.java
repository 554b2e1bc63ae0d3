/*
 * Checked exception carrying a code, which is also used as its message, and an optional
 * description; the two factories build the two known codes.
 */
package se.draletro.assembly64.model;

public class SearchException extends Exception {
  
  private static final long serialVersionUID = -3561945525778926546L;

  public static final String REFINESEARCH = "REFINESEARCH";
  public static final String SEARCHEXCEED = "SEARCHEXCEED";
  
  private String code;
  private String descr;

  /**
   * The code must be non-null, because both is... checks call equals on it.
   */
  public SearchException(String code, String descr) {
    super(code);
    this.descr = descr;
    this.code = code;
  }

  public SearchException(String code) {
    this(code, null);
  }

  public boolean isSearchesExceeded() {
    return code.equals(SEARCHEXCEED);
  }

  public boolean isRefineSearch() {
    return code.equals(REFINESEARCH);
  }

  public String getDescr() {
    return descr;
  }

  /**
   * For example, ofRefineSearch().isRefineSearch() is true and getDescr() is null.
   */
  public static SearchException ofRefineSearch() {
    return new SearchException(REFINESEARCH);
  }

  public static SearchException ofSearchesExceeded() {
    return new SearchException(SEARCHEXCEED);
  }

}
