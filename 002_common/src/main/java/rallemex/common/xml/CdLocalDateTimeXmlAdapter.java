package rallemex.common.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

/**
 * Date-times as ISO 8601 (yyyy-MM-ddTHH:mm:ss.SSS).
 */
public class CdLocalDateTimeXmlAdapter extends XmlAdapter<String, LocalDateTime> {

    @Override
    @Nullable
    public LocalDateTime unmarshal(@Nullable final String value) {
        // A blank text gives null, and surrounding spaces are trimmed. A malformed text makes Joda
        // throw IllegalArgumentException.
        return value == null || value.trim().isEmpty() ? null : LocalDateTime.parse(value.trim());
    }

    @Override
    @Nullable
    public String marshal(@Nullable final LocalDateTime dateTime) {
        // Joda prints yyyy-MM-ddTHH:mm:ss.SSS.
        return dateTime != null ? dateTime.toString() : null;
    }
}
