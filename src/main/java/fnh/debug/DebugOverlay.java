/*
 * Holds debug state in static fields shared by every caller and draws it with a Graphics2D.
 * toggleKey flips the modes that drawHud and isInspecting read. Mouse moves and clicks go into
 * slots where NaN means empty, and takeClick empties the click slot as it reads it. drawPanel
 * returns the rectangle it painted, and contains tests a point against that rectangle, so hit
 * tests should use the rectangle from the same frame's draw.
 */
package fnh.debug;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.util.List;

// Debug overlay: key-toggled debug modes, the HUD key list, the mouse and click slots, and
// tooltip-style text panels.
public final class DebugOverlay {

    /**
     * These toggles are shared and mutable: toggleKey writes their enabled flags and every reader
     * sees the change.
     */
    private static final Toggle[] toggles = Toggle.all();

    private static final Color text = Color.WHITE;
    private static final Color faint = new Color(255, 255, 255, 90);
    private static final Color panel = new Color(0, 0, 0, 190);

    // Last mouse position, NaN when there is none.
    private static double mouseX = Double.NaN;
    private static double mouseY = Double.NaN;
    // Pending click, NaN when there is none.
    private static double clickX = Double.NaN;
    private static double clickY = Double.NaN;

    public static boolean isEnabled(Toggle toggle) {
        return toggle.enabled;
    }

    /**
     * A sets every mode on rather than flipping them, so pressing it twice leaves all on. Any
     * other code flips each toggle whose key equals it, so toggles that share a key flip together,
     * and a code with no match does nothing.
     */
    public static void toggleKey(int keyCode) {
        // A switches every mode on
        if (keyCode == KeyEvent.VK_A) {
            for (Toggle toggle : toggles) {
                toggle.enabled = true;
            }
            return;
        }
        for (Toggle toggle : toggles) {
            if (toggle.key == keyCode) {
                toggle.enabled = !toggle.enabled;
            }
        }
    }

    public static void setMouse(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    public static void clearMouse() {
        mouseX = Double.NaN;
        mouseY = Double.NaN;
    }

    public static boolean isInspecting() {
        // Only mouseX is tested for NaN, so the mouse counts as present from setMouse until
        // clearMouse.
        return Toggle.INSPECT.enabled && !Double.isNaN(mouseX);
    }

    public static double getMouseX() {
        return mouseX;
    }

    public static double getMouseY() {
        return mouseY;
    }

    public static void setClick(double x, double y) {
        clickX = x;
        clickY = y;
    }

    // One-shot: takes the pending click and clears the slot, so one click produces one action.
    public static double[] takeClick() {
        // Only clickX marks the slot, so a setClick with a NaN x acts as no click.
        if (Double.isNaN(clickX)) {
            return null;
        }
        double[] click = {clickX, clickY};
        clickX = Double.NaN;
        clickY = Double.NaN;
        return click;
    }

    // The key list at the bottom left (Robocode paints with y up): lit when enabled, faint when off. With the HUD toggle off,
    // only a faint hint for its key is drawn.
    public static void drawHud(Graphics2D g, List perf) {
        int y = 5;
        int x = 6;
        if (!Toggle.HUD.enabled) {
            g.setColor(faint);
            g.drawString("H: hud", x, y);
            return;
        }
        for (Toggle toggle : toggles) {
            String entry = toggle.key + " " + toggle.label;
            g.setColor(toggle.enabled ? text : faint);
            g.drawString(entry, x, y);
            // Allows about 7 pixels per character plus two characters of gap, so a 10-character
            // entry moves x by 84.
            x += (entry.length() + 2) * 7;
        }
        // Performance lines above the key list, the first one on the top row
        g.setColor(text);
        for (int i = 0; i < perf.size(); i++) {
            g.drawString((String) perf.get(i), 6, y + (perf.size() - i) * 13);
        }
    }

    // A tooltip-style line panel near the point (x, y), first line at the top. Flips to the
    // left of the point when it would pass winWidth, stays above the bottom edge, and returns the
    // drawn rectangle {x, y, width, height} for hit tests, or null when there are no lines.
    // Optional border color.
    public static int[] drawPanel(Graphics2D g, double winWidth, double x, double y, List lines, Color accent) {
        if (lines.isEmpty()) {
            return null;
        }
        // Width allows 7 pixels per character plus 8 of padding, and height allows 13 per line
        // plus 6. Two lines whose longest has 10 characters give a 78 by 32 panel.
        int width = 0;
        for (String line : (List<String>) lines) {
            width = Math.max(width, line.length() * 7);
        }
        width += 8;
        int height = lines.size() * 13 + 6;
        // The panel starts 14 pixels right of the point. If its right edge would pass winWidth, it
        // ends 14 pixels left of the point instead.
        int px = (int) x + 14;
        if (px + width > winWidth) {
            px = (int) x - 14 - width;
        }
        // With y up, py is the top edge, 6 pixels below the point, and the panel hangs down from
        // it. When its bottom would fall below 0, py becomes height, so the bottom sits at 0.
        int py = (int) y - 6;
        if (py - height < 0) {
            py = height;
        }
        g.setColor(panel);
        g.fillRect(px, py - height, width, height);
        if (accent != null) {
            g.setColor(accent);
            g.drawRect(px, py - height, width, height);
        }
        g.setColor(text);
        // Baselines start 13 below the top edge and step down, so later lines appear lower.
        int row = py - 13;
        for (String line : (List<String>) lines) {
            g.drawString(line, px + 4, row);
            row -= 13;
        }
        return new int[]{px, py - height, width, height};
    }

    public static boolean contains(int[] r, double px, double py) {
        // Edges count as inside, and a null rectangle, which drawPanel returns for no lines,
        // contains no point.
        return r != null && px >= r[0] && px <= r[0] + r[2] && py >= r[1] && py <= r[1] + r[3];
    }
}
