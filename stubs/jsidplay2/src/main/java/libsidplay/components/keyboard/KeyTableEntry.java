// Local replacement for jSIDPlay2's keyboard key API used by the program.
package libsidplay.components.keyboard;

public enum KeyTableEntry {
    SHIFT_LEFT, COMMODORE,
    A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z
}
