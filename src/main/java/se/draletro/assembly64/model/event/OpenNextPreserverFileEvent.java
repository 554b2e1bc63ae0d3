/*
 * Event that carries one OPEN_STATE constant to its receivers and does nothing else.
 */
package se.draletro.assembly64.model.event;

public class OpenNextPreserverFileEvent {

  public enum OPEN_STATE {PRESERVED, NON_PRESERVED, NEXT}

  private OPEN_STATE openState;

  public OpenNextPreserverFileEvent(OPEN_STATE openState) {
    this.openState = openState;
  }

  public OPEN_STATE getOpenState() {
    return openState;
  }

}
