package rallemex.common.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

/**
 * Dates as ISO 8601 (yyyy-MM-dd).
 */
public class CdLocalDateXmlAdapter extends XmlAdapter<String, LocalDate> {

    @Override
    @Nullable
    public LocalDate unmarshal(@Nullable final String value) {
        // A blank text gives null, and surrounding spaces are trimmed. A malformed text makes Joda
        // throw IllegalArgumentException.
        return value == null || value.trim().isEmpty() ? null : LocalDate.parse(value.trim());
    }

    @Override
    @Nullable
    public String marshal(@Nullable final LocalDate date) {
        // Joda prints yyyy-MM-dd.
        return date != null ? date.toString() : null;
    }
}
