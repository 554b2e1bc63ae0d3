// Local stand-in for jSIDPlay2's C64 API used by the program: no machine is emulated.
package libsidplay;

import libsidplay.common.EventScheduler;

public class C64 {

    private final EventScheduler eventScheduler = new EventScheduler();

    public EventScheduler getEventScheduler() {
        return eventScheduler;
    }
}
