/*
 * Builds JSON output through chained calls, since every method returns a writer that the next call
 * can use. Low-level methods write a key or a single value, and the name-based overloads pair a
 * key with its value in one call. Parameters marked nullable accept null values.
 */
package rallemex.common.gvi.json.serializer;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public interface JsonWriter {
    JsonWriter write(String text);
    JsonWriter writeKey(String key);
    JsonWriter writeNull();
    JsonWriter writeString(@Nullable String string);
    JsonWriter writeInt(int value);
    JsonWriter writeLong(long value);
    JsonWriter writeDouble(double value);
    JsonWriter writeBoolean(boolean value);
    JsonWriter writeLocalDate(@Nullable LocalDate localDate);
    JsonWriter writeLocalDateTime(@Nullable LocalDateTime localDateTime);
    JsonWriter writeEnum(@Nullable Enum<?> enumValue);
    /**
     * writeVector and writeMatrix take whole arrays; CdFullMatrix hands its row array to
     * writeMatrix.
     */
    JsonWriter writeVector(@Nullable double [] values);
    JsonWriter writeMatrix(@Nullable double[][] values);
    /**
     * Writes a named list whose items each serialize themselves through JsonWriteable.write.
     */
    JsonWriter write(String name, List<? extends JsonWriteable> writeable);
    JsonWriter write(String name, JsonWriteable writeable);
    JsonWriter write(String name, @Nullable Enum<?> enumValue);
    JsonWriter write(String name, @Nullable String string);
    JsonWriter write(String name, int value);
    JsonWriter write(String name, long value);
    JsonWriter write(String name, boolean value);
}
