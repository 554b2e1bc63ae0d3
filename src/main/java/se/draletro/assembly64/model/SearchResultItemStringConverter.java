/*
 * One-way converter that shows "(*)" for any non-null value and remembers the last value it was
 * asked to show.
 */
package se.draletro.assembly64.model;

import javafx.util.StringConverter;

public class SearchResultItemStringConverter<T> extends StringConverter<T> {

  private T payload;

  @Override
  public String toString(T t) {
    payload = t;
    return payload != null ? "(*)" : null;
  }

  @Override
  public T fromString(String s) {
    return null;
  }

  /**
   * Returns whatever toString last received, or null before the first call.
   */
  public Object getPayload() {
    return payload;
  }

}
