/*
 * The debug overlay's modes: each has the key that DebugOverlay.toggleKey flips it with, the label
 * its HUD entry shows, and a shared, mutable enabled flag. All start off.
 */
package fnh.debug;

// One overlay mode, listed on the HUD as "key label" in declaration order.
public enum Toggle {
    HUD('H', "hud"),
    INSPECT('I', "inspect"),
    EXACT('X', "exact"),
    ENEMY('E', "enemy"),
    BULLETS('B', "bullets"),
    RAW('R', "raw"),
    FAN('F', "fan"),
    GRID('G', "grid"),
    RECENCY('Y', "recency"),
    WAVES('W', "waves"),
    CANDIDATES('C', "candidates"),
    PATH('P', "path");

    public final char key;
    public final String label;
    public boolean enabled;

    Toggle(char key, String label) {
        this.key = key;
        this.label = label;
    }

    public static Toggle[] all() {
        return values();
    }
}
