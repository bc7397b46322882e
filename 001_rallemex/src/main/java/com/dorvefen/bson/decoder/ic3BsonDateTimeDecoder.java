package com.dorvefen.bson.decoder;

import com.dorvefen.bson.ic3BsonBytesBuffer;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * A BSON date-time is milliseconds since the epoch; it is handed over as a Joda local date-time
 * in UTC.
 */
public class ic3BsonDateTimeDecoder implements ic3BsonDecoder {

    /**
     * The UTC wall clock is kept whatever the JVM's default zone is, so the same document always
     * gives the same local date-time.
     */
    public static LocalDateTime toJodaDateTime(long epochMillis) {
        return new LocalDateTime(epochMillis, DateTimeZone.UTC);
    }

    @Override
    public void skipValue(ic3BsonBytesBuffer array) {
        array.skip(8);
    }

    @Override
    public void decodeValue(ic3BsonBytesBuffer array, ic3BsonObjectBuilder rowBuilder, String fieldName) {
        rowBuilder.setValue(fieldName, toJodaDateTime(array.getLong()));
    }
}
