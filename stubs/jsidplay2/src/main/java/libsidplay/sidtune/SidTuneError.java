// Local replacement for jSIDPlay2's tune error API used by the program: the data is no PSID/RSID file.
package libsidplay.sidtune;

public class SidTuneError extends Exception {

    public SidTuneError(String message) {
        super(message);
    }
}
