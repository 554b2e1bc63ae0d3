/*
 * Wraps a list of result items together with optional start and stop pagination bounds.
 */
package se.draletro.assembly64.model;

import java.util.List;

public class SearchResponse {

  private List<SearchResultItem> resultItems;
  private Long paginationStart;
  private Long paginationStop;

  /**
   * Leaves both bounds null, so inResponsePaginated reports false.
   */
  public SearchResponse(List<SearchResultItem> resultItems) {
    this(resultItems, null, null);
  }

  public SearchResponse(List<SearchResultItem> resultItems, Long paginationStart, Long paginationStop) {
    this.resultItems = resultItems;
    this.paginationStart = paginationStart;
    this.paginationStop = paginationStop;
  }
  
  public List<SearchResultItem> getResultItems() {
    return resultItems;
  }
  
  public Long getPaginationStart() {
    return paginationStart;
  }
  
  public Long getPaginationStop() {
    return paginationStop;
  }
  
  /**
   * True when either bound is present, so start 0 with stop null still counts as paginated.
   */
  public boolean inResponsePaginated() {
    return paginationStart != null || paginationStop != null;
  }
}
