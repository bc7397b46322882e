package rallemex.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import rallemex.common.security.CdPassword;
import rallemex.common.xml.CdPasswordXmlAdapter;

import org.junit.jupiter.api.Test;

class CdPasswordUtilsTest {

    @Test
    void obfuscationRoundTrip() {
        // The inputs cover non-ASCII characters, XML-special characters and a long value.
        for (final String clear : new String[]{"", "secret", "pässwörd with spaces & symbols <>\"'", "a-very-long-password-longer-than-the-pad-0123456789"}) {
            final String obfuscated = CdPasswordUtils.obfuscate(clear);
            assertTrue(CdPasswordUtils.isObfuscated(obfuscated));
            assertEquals(clear, CdPasswordUtils.deObfuscate(obfuscated));
        }
        assertFalse(CdPasswordUtils.obfuscate("secret").contains("secret"));
        // Different inputs must give different encoded forms.
        assertNotEquals(CdPasswordUtils.obfuscate("secret1"), CdPasswordUtils.obfuscate("secret2"));
    }

    @Test
    void clearTextIsKeptAsIs() {
        assertEquals("plain", CdPasswordUtils.deObfuscate("plain"));
    }

    @Test
    void xmlAdapterWritesObfuscatedAndReadsBoth() {
        final CdPasswordXmlAdapter adapter = new CdPasswordXmlAdapter();
        final String written = adapter.marshal(new CdPassword("secret", null));
        assertEquals(CdPasswordUtils.obfuscate("secret"), written);
        assertEquals("secret", adapter.unmarshal(written).clear);
        assertEquals("secret", adapter.unmarshal("secret").clear);
        // written back as it was read
        assertEquals(written, adapter.marshal(adapter.unmarshal(written)));
    }
}
