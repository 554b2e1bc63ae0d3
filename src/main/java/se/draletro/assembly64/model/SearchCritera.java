/*
 * Holds a fixed set of search filters: text fields, a search period, one include flag per file
 * format and two mode flags. Values are set only through the nested Builder. A Builder can start
 * empty, start with every format enabled, or start as a copy of an existing instance, and build
 * snapshots it into a new object. The is...Defined checks treat null or "All" as no filter.
 */
package se.draletro.assembly64.model;

public class SearchCritera {

  private String name;
  private String group;
  private String year;
  private int searchPeriod;
  private String handle;
  private String event;
  private String rating;
  private String category;
  private boolean d64;
  private boolean t64;
  private boolean d81;
  private boolean d71;
  private boolean prg;
  private boolean tap;
  private boolean crt;
  private boolean sid;
  private boolean bin;
  private boolean g64;
  private boolean orSearch;
  private boolean fromStart;

  /**
   * Copies each builder field, so later changes to the builder do not affect this instance and one
   * builder can produce several independent criteria.
   */
  private SearchCritera(Builder builder) {
    name = builder.name;
    group = builder.group;
    year = builder.year;
    searchPeriod = builder.searchPeriod;
    handle = builder.handle;
    event = builder.event;
    rating = builder.rating;
    category = builder.category;
    d64 = builder.d64;
    t64 = builder.t64;
    d81 = builder.d81;
    d71 = builder.d71;
    prg = builder.prg;
    tap = builder.tap;
    crt = builder.crt;
    sid = builder.sid;
    bin = builder.bin;
    g64 = builder.g64;
    orSearch = builder.orSearch;
    fromStart = builder.fromStart;
  }

  /**
   * Starts with all strings null, every flag false and searchPeriod 0.
   */
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Enables all ten format flags, sets orSearch false, fromStart true and searchPeriod -1, and
   * leaves the text filters null for the caller to fill.
   */
  public static Builder allBuilder() {
    return newBuilder().d64(true).t64(true).d81(true).d71(true).prg(true).tap(true).crt(true).sid(true).bin(true).g64(true).orSearch(false).fromStart(true).searchPeriod(-1);
  }

  /**
   * Copies every field of the given criteria so a caller can change a few filters and build a
   * variant; newBuilder(c).year("1987").build() keeps the rest of c. The source must not be null.
   */
  public static Builder newBuilder(SearchCritera copy) {
    Builder builder = new Builder();
    builder.name = copy.getName();
    builder.group = copy.getGroup();
    builder.year = copy.getYear();
    builder.searchPeriod = copy.getSearchPeriod();
    builder.handle = copy.getHandle();
    builder.event = copy.getEvent();
    builder.rating = copy.getRating();
    builder.category = copy.getCategory();
    builder.d64 = copy.isD64();
    builder.t64 = copy.isT64();
    builder.d81 = copy.isD81();
    builder.d71 = copy.isD71();
    builder.prg = copy.isPrg();
    builder.tap = copy.isTap();
    builder.crt = copy.isCrt();
    builder.sid = copy.isSid();
    builder.bin = copy.isBin();
    builder.g64 = copy.isG64();
    builder.orSearch = copy.isOrSearch();
    builder.fromStart = copy.isFromStart();
    return builder;
  }

  public String getName() {
    return name;
  }

  public String getGroup() {
    return group;
  }

  public String getYear() {
    return year;
  }

  /**
   * False for null and for "All" in any case: "all" gives false and "1987" gives true.
   */
  public boolean isYearDefined() {
    return year != null && !"All".equalsIgnoreCase(year);
  }

  public int getSearchPeriod() {
    return searchPeriod;
  }

  public String getHandle() {
    return handle;
  }

  public String getEvent() {
    return event;
  }

  public String getRating() {
    return rating;
  }

  /**
   * Same rule as isYearDefined: null, or "All" in any case, means no rating filter.
   */
  public boolean isRatingDefined() {
    return rating != null && !"All".equalsIgnoreCase(rating);
  }

  public String getCategory() {
    return category;
  }

  /**
   * Same rule for category: null, or "All" in any case, counts as not set.
   */
  public boolean isCategoryDefined() {
    return category != null && !"All".equalsIgnoreCase(category);
  }

  public boolean isD64() {
    return d64;
  }

  public boolean isT64() {
    return t64;
  }

  public boolean isD81() {
    return d81;
  }

  public boolean isD71() {
    return d71;
  }

  public boolean isPrg() {
    return prg;
  }

  public boolean isTap() {
    return tap;
  }

  public boolean isCrt() {
    return crt;
  }

  public boolean isSid() {
    return sid;
  }

  public boolean isBin() {
    return bin;
  }

  public boolean isG64() {
    return g64;
  }

  public boolean isOrSearch() {
    return orSearch;
  }

  public boolean isFromStart() {
    return fromStart;
  }

  /**
   * Mutable, chainable holder whose fields mirror the outer class; each setter returns this so the
   * calls can be joined in one expression.
   */
  public static final class Builder {

    private String name;
    private String group;
    private String year;
    private int searchPeriod;
    private String handle;
    private String event;
    private String rating;
    private String category;
    private boolean d64;
    private boolean t64;
    private boolean d81;
    private boolean d71;
    private boolean prg;
    private boolean tap;
    private boolean crt;
    private boolean sid;
    private boolean bin;
    private boolean g64;
    private boolean orSearch;
    private boolean fromStart;

    /**
     * Private, so builders come only from the outer class's factory methods.
     */
    private Builder() {
    }

    public Builder name(String val) {
      name = val;
      return this;
    }

    public Builder group(String val) {
      group = val;
      return this;
    }

    public Builder year(String val) {
      year = val;
      return this;
    }

    /**
     * Takes any int; allBuilder passes -1, and nothing here checks the range.
     */
    public Builder searchPeriod(int val) {
      searchPeriod = val;
      return this;
    }

    public Builder handle(String val) {
      handle = val;
      return this;
    }

    public Builder event(String val) {
      event = val;
      return this;
    }

    public Builder rating(String val) {
      rating = val;
      return this;
    }

    public Builder category(String val) {
      category = val;
      return this;
    }

    public Builder d64(boolean val) {
      d64 = val;
      return this;
    }

    public Builder t64(boolean val) {
      t64 = val;
      return this;
    }

    public Builder d81(boolean val) {
      d81 = val;
      return this;
    }

    public Builder d71(boolean val) {
      d71 = val;
      return this;
    }

    public Builder prg(boolean val) {
      prg = val;
      return this;
    }

    public Builder tap(boolean val) {
      tap = val;
      return this;
    }

    public Builder crt(boolean val) {
      crt = val;
      return this;
    }

    public Builder sid(boolean val) {
      sid = val;
      return this;
    }

    public Builder bin(boolean val) {
      bin = val;
      return this;
    }

    public Builder g64(boolean val) {
      g64 = val;
      return this;
    }

    public Builder orSearch(boolean val) {
      orSearch = val;
      return this;
    }

    public Builder fromStart(boolean val) {
      fromStart = val;
      return this;
    }

    /**
     * Can be called more than once; each call returns a new instance reflecting the builder's
     * state at that moment.
     */
    public SearchCritera build() {
      return new SearchCritera(this);
    }
  }
}
