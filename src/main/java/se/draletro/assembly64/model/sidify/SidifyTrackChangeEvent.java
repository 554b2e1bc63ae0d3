/*
 * Wraps one SidifyStateInfo reference, stored as given. Later changes made through that state
 * object stay visible to whoever holds the event.
 */
package se.draletro.assembly64.model.sidify;

public class SidifyTrackChangeEvent {

    private SidifyStateInfo SidifyStateInfo;

    public SidifyTrackChangeEvent(SidifyStateInfo sidifyStateInfo){

        this.SidifyStateInfo = sidifyStateInfo;
    }

    public SidifyStateInfo getSidifyStateInfo() {
        return SidifyStateInfo;
    }
}
