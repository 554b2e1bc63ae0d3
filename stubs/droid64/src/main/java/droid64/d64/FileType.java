// Local replacement for the droid64 library's API used by the program: CBM DOS file types.
package droid64.d64;

public enum FileType {
	DEL(0), SEQ(1), PRG(2), USR(3), REL(4), CBM(5);

	public final int type;

	FileType(int type) {
		this.type = type;
	}

	/** Type from the low bits of a directory type byte; unknown codes count as DEL. */
	public static FileType get(int code) {
		return code >= 0 && code < values().length ? values()[code] : DEL;
	}
}
