/*
 * Event that either resets a chart's background or moves focus, and holds which case applies
 * through whichever of its two fields is set.
 */
package se.draletro.assembly64.model.event;

import se.draletro.assembly64.model.Chart;

public class ResetBackgoundColorEvent {

  private Chart chart;
  private Object transferFocusTo;

  public ResetBackgoundColorEvent(Chart chart) {
    this.chart = chart;
  }

  /**
   * Only an argument whose static type is not Chart reaches this constructor; a Chart-typed
   * reference, even a null one, picks the chart constructor.
   */
  public ResetBackgoundColorEvent(Object transferFocusTo) {
    this.transferFocusTo = transferFocusTo;
  }

  /**
   * A chart constructor given null leaves chart null, so the event reads as a focus transfer with
   * a null target.
   */
  public boolean isChartReset() {
    return chart != null;
  }

  public boolean isFocusTransfer() {
    return !isChartReset();
  }

  public Chart getChart() {
    return chart;
  }

  public Object getTransferFocusTo() {
    return transferFocusTo;
  }

}
