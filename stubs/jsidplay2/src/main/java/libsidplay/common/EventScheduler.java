// Local stand-in for jSIDPlay2's event scheduler API used by the program: schedules nothing.
package libsidplay.common;

public class EventScheduler {
}
