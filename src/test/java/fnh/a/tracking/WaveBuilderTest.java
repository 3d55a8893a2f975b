// Rule of the snapshot builder: a hidden shot restarts the fire counters but not the visible-fire ones.
package fnh.a.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WaveBuilderTest {
  @Test
  void hiddenShotLeavesVisibleFireRunning() {
    final Wave fired = new WaveBuilder().withName("me").setTime(10).recordShot(2, false).build();
    final Wave hidden = new WaveBuilder().withName("me").setPrevious(fired).setTime(13).recordShot(3, true).build();
    assertEquals(0, hidden.getFlightTime());
    assertEquals(3.0, hidden.getLastFirePower(), 1e-9);
    assertEquals(3, hidden.getTimeSinceVisibleFire());
    assertEquals(2.0, hidden.getLastVisibleFirePower(), 1e-9);
  }
}
