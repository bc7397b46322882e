package rallemex.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CdPathEscapeUtilsTest {

    @Test
    void fileNamesEscapeIllegalCharsAndRoundTrip() {
        String name = "sales/2024: 50% <draft>?";
        String escaped = CdPathEscapeUtils.escapeFileName(name);
        // '/', ':', '<', '>', '?' and '%' become %XX hex escapes, while space stays. Escaping '%'
        // itself as %25 keeps unescaping unambiguous.
        assertEquals("sales%2F2024%3A 50%25 %3Cdraft%3E%3F", escaped);
        assertEquals(name, CdPathEscapeUtils.unescapeFileName(escaped));
    }

    @Test
    void dotNamesNeverNavigateAndBadEscapesStay() {
        // ".." is escaped whole, so an escaped name never names a parent directory.
        assertEquals("%2E%2E", CdPathEscapeUtils.escapeSimplePathName(".."));
        assertEquals("..", CdPathEscapeUtils.unescapeSimplePathName("%2E%2E"));
        // A '%' not followed by two hex digits is kept as it is.
        assertEquals("100%zz", CdPathEscapeUtils.unescapeUuidName("100%zz"));
    }
}
