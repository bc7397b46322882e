package rallemex.common.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CdVersionTest {

    @Test
    void comparesOnNumbers() {
        assertTrue(CdVersion.create("8.0.1").isGreater(CdVersion.V_8_0_0));
        // Parts compare as numbers, so 10 > 9 even though "10" < "9" as text.
        assertTrue(CdVersion.create("8.10.0").isGreater(CdVersion.create("8.9.9")));
        assertTrue(CdVersion.create("7.9").isLower(CdVersion.V_8_0_0));
        // Missing parts count as zero, so "8" equals 8.0.0.
        assertTrue(CdVersion.create("8").isGreaterOrEqual(CdVersion.V_8_0_0));
        assertFalse(CdVersion.create("8").isGreater(CdVersion.V_8_0_0));
        // A suffix such as "-SNAPSHOT" plays no part in comparing.
        assertEquals(0, CdVersion.create("8.0.0-SNAPSHOT").compareTo(CdVersion.V_8_0_0));
        assertTrue(CdVersion.create("6.0.4").isGreaterOrEqual(CdVersion.V_6_0_4));
    }

    @Test
    void partsAndText() {
        final CdVersion version = CdVersion.create("8.4.12-beta");
        assertEquals(8, version.major());
        assertEquals(4, version.minor());
        assertEquals(12, version.patch());
        // asString keeps the suffix that comparing ignores.
        assertEquals("8.4.12-beta", version.asString());
    }

    @Test
    void notAvailableAndBounds() {
        // "n/a" and null both give a not-available version.
        assertTrue(CdVersion.create("n/a").isNA());
        assertTrue(CdVersion.create(null).isNA());
        // A text that does not parse as numbers sorts below MIN.
        assertTrue(CdVersion.create("dev").isLower(CdVersion.MIN));
        assertTrue(CdVersion.create("99.0").isLower(CdVersion.MAX));
        assertTrue(CdVersion.MIN.isLower(CdVersion.create("0.0.1")));
    }
}
