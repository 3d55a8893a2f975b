package app.gun.virtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class GunTypeTest {
    @Test
    void theAimGunSwitchForcesANamedGunAndRuleLeavesTheChoiceToTheVirtualGuns() {
        assertNull(GunType.fromName("rule"));
        assertEquals(GunType.ANTI_SURFER, GunType.fromName("anti-surfer"));
        assertEquals(GunType.HEAD_ON, GunType.fromName("HEAD_ON"));
    }
}
