package fnh.hud;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.util.List;

import fnh.debug.Toggle;

/**
 * The debug overlay: the toggle keys, the inspected cursor position, a pending click, the HUD line and
 * the tooltips. The painting panel hands it the cursor and click positions and asks it to draw.
 */
public final class Overlay {

    /**
     * The HUD draws the toggles in this array's order, and handleKey walks the same array.
     */
    private static final Toggle[] controls = Toggle.all();
    private static final java.awt.Color textColor = java.awt.Color.WHITE;
    private static final java.awt.Color inactiveColor = new java.awt.Color(255, 255, 255, 90);
    private static final java.awt.Color backgroundColor = new java.awt.Color(0, 0, 0, 190);

    /**
     * NaN marks no target or no click, and only the X coordinate is checked for it.
     */
    private static double targetX = Double.NaN;
    private static double targetY = Double.NaN;
    private static double clickX = Double.NaN;
    private static double clickY = Double.NaN;

    public static boolean isOn(Toggle toggle) {
        return toggle.enabled;
    }

    /**
     * Handles a pressed key: 'A' switches every toggle on, and a toggle's own key flips it.
     */
    public static void handleKey(int keyCode) {
        // This returns before the flip loop, so a toggle whose key is VK_A is only ever switched
        // on here.
        if (keyCode == KeyEvent.VK_A) {
            for (Toggle facet : controls) {
                facet.enabled = true;
            }
            return;
        }
        for (Toggle facet : controls) {
            // Every toggle with this key flips, so two toggles sharing a key change together.
            if (facet.key == keyCode) {
                facet.enabled = !facet.enabled;
            }
        }
    }

    public static void setTarget(double arenaX, double arenaY) {
        targetX = arenaX;
        targetY = arenaY;
    }

    public static void clearTarget() {
        targetX = Double.NaN;
        targetY = Double.NaN;
    }

    /** Whether there is a cursor position to inspect at all (inspection is on and the cursor is on the canvas). */
    public static boolean hasTarget() {
        return Toggle.INSPECT.enabled && !Double.isNaN(targetX);
    }

    public static double getTargetX() {
        return targetX;
    }

    public static double getTargetY() {
        return targetY;
    }

    public static void setClick(double arenaX, double arenaY) {
        clickX = arenaX;
        clickY = arenaY;
    }

    /**
     * The pending click, once: its arena coordinates, or null. The click is cleared when read.
     */
    public static double[] consumeClick() {
        if (Double.isNaN(clickX)) {
            return null;
        }
        double[] at = new double[] {clickX, clickY};
        // Clearing it makes a second call before the next setClick return null.
        clickY = Double.NaN;
        clickX = Double.NaN;
        return at;
    }

    /**
     * Draws the overlay's own HUD text: the row of keys in one line (on when bright, off faded), with the
     * status lines above it (Robocode paints with y up). When the HUD is off only "H: hud" is drawn, at the
     * same bottom-left position.
     */
    public static void drawHud(Graphics2D g, List statusRows) {
        int x = 6;
        int y = 5;
        if (!Toggle.HUD.enabled) {
            g.setColor(inactiveColor);
            g.drawString("H: hud", x, y);
            return;
        }
        for (Toggle control : controls) {
            String word = control.key + " " + control.label;
            g.setColor(control.enabled ? textColor : inactiveColor);
            g.drawString(word, x, y);
            // Allows about 7 pixels per character plus a two-character gap; e.g. a 6-character
            // word moves x by 56.
            x += (word.length() + 2) * 7;
        }
        g.setColor(textColor);
        for (int i = 0; i < statusRows.size(); i++) {
            // Row i sits (size - i) * 13 pixels from the key row, so the first row is farthest
            // away and the last row is one line away.
            g.drawString((String) statusRows.get(i), 6, y + (statusRows.size() - i) * 13);
        }
    }

    /**
     * Draws a tooltip box at (ax, ay), flipping left of the point when it would run off the right edge.
     * Returns the drawn box for containment tests, or null when there are no lines.
     */
    public static int[] drawTooltip(Graphics2D g, double panelWidth, double ax, double ay, List lines,
                                    java.awt.Color border) {
        if (lines.isEmpty()) {
            return null;
        }
        int textWidth = 0;
        // Assumes 7 pixels per character; e.g. a longest line of 10 characters over 3 lines gives
        // a box 78 wide and 45 high.
        for (String line : (List<String>) lines) {
            textWidth = Math.max(textWidth, line.length() * 7);
        }
        int width = textWidth + 8;
        int height = lines.size() * 13 + 6;
        int x = (int) ax + 14;
        // The flipped box ends 14 pixels left of the point and is not clamped at the left edge.
        if (x + width > panelWidth) {
            x = (int) ax - 14 - width;
        }
        int y = (int) ay - 6;
        // The box spans y - height to y. When that would start below 0, y becomes height so the
        // box starts at 0.
        if (y - height < 0) {
            y = height;
        }
        g.setColor(backgroundColor);
        g.fillRect(x, y - height, width, height);
        if (border != null) {
            g.setColor(border);
            g.drawRect(x, y - height, width, height);
        }
        g.setColor(textColor);
        // Lines step by -13 from y - 13, so the first line sits at the y end of the box and later
        // lines move toward y - height.
        int ty = y - 13;
        for (String line : (List<String>) lines) {
            g.drawString(line, x + 4, ty);
            ty -= 13;
        }
        return new int[] {x, y - height, width, height};
    }

    /** Whether (x, y) is inside a box drawTooltip returned. */
    public static boolean contains(int[] box, double x, double y) {
        // Edges count as inside, and a null box contains nothing.
        return box != null && x >= box[0] && x <= box[0] + box[2] && y >= box[1] && y <= box[1] + box[3];
    }
}
