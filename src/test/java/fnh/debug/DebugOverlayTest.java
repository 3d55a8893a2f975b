/*
 * Checks the debug overlay's static state. A key press flips the matching toggle, and two presses
 * of A leave every toggle on. Inspecting needs both the INSPECT toggle and a mouse position. A
 * stored click is handed out once.
 */
package fnh.debug;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DebugOverlayTest {
    /**
     * The toggles and the mouse position are static and shared, so each test starts with
     * everything off and no mouse, or the state left by one test would change another.
     */
    @BeforeEach
    void allOff() {
        for (Toggle toggle : Toggle.all()) {
            toggle.enabled = false;
        }
        DebugOverlay.clearMouse();
    }

    @Test
    void eachKeyFlipsItsToggleAndASwitchesAllOn() {
        DebugOverlay.toggleKey(KeyEvent.VK_H);
        assertTrue(DebugOverlay.isEnabled(Toggle.HUD));
        assertFalse(DebugOverlay.isEnabled(Toggle.WAVES));
        DebugOverlay.toggleKey(KeyEvent.VK_H);
        assertFalse(DebugOverlay.isEnabled(Toggle.HUD));
        DebugOverlay.toggleKey(KeyEvent.VK_A);
        DebugOverlay.toggleKey(KeyEvent.VK_A);
        for (Toggle toggle : Toggle.all()) {
            assertTrue(DebugOverlay.isEnabled(toggle), toggle.name());
        }
    }

    @Test
    void inspectingNeedsItsToggleAndTheMouseAndAClickIsTakenOnce() {
        DebugOverlay.setMouse(100, 200);
        assertFalse(DebugOverlay.isInspecting());
        DebugOverlay.toggleKey(Toggle.INSPECT.key);
        assertTrue(DebugOverlay.isInspecting());
        DebugOverlay.clearMouse();
        assertFalse(DebugOverlay.isInspecting());
        // takeClick hands the stored click back and clears it, so the second call returns null.
        DebugOverlay.setClick(5, 6);
        assertArrayEquals(new double[]{5, 6}, DebugOverlay.takeClick());
        assertNull(DebugOverlay.takeClick());
    }
}
