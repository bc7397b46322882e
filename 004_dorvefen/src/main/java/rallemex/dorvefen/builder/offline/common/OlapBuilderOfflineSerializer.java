/*
 * Encodes single comparable values, and arrays of them, to and from binary data streams, and
 * estimates their heap size. Each value is written as a one-byte type tag, which is the
 * SerializerType ordinal, followed by a type-specific payload. Read expects the tag to be consumed
 * already, so callers read the byte, resolve it with getSerializerForType, then call read.
 * getSerializerForNativeValue picks the writer from the runtime class, and the two array-like
 * serializers recurse through both lookups for each element.
 */
package rallemex.dorvefen.builder.offline.common;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdMultiColumnValue;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.gvi.json.JsonEntity;
import rallemex.common.system.CdRamUsageEstimator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;
import org.joda.time.CdJodaTimeUtil;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Holds only static lookups and nested serializers. Each concrete serializer is a stateless shared
 * singleton reached through its INSTANCE field.
 */
public abstract class OlapBuilderOfflineSerializer {

    /**
     * Indexed by tag byte, so position i must hold the serializer for SerializerType ordinal i:
     * STRING_EX is ordinal 12 and SERIALIZERS[12] is StringExSerializer. Reordering this array or
     * the enum, or inserting in the middle, would make data already written decode with the wrong
     * serializer, so new types belong at the end of both.
     */
    private static Serializer[] SERIALIZERS = {
            NullSerializer.INSTANCE,
            StringSerializer.INSTANCE,
            BooleanSerializer.INSTANCE,
            ShortSerializer.INSTANCE,
            IntegerSerializer.INSTANCE,
            LongSerializer.INSTANCE,
            FloatSerializer.INSTANCE,
            DoubleSerializer.INSTANCE,
            LocalDateTimeSerializer.INSTANCE,
            LocalDateSerializer.INSTANCE,
            JsonSerializer.INSTANCE,
            CdComparableArraySerializer.INSTANCE,
            StringExSerializer.INSTANCE,
            CdMultiValueKeySerializer.INSTANCE,
    };

    /**
     * Chooses the writer by instanceof checks. A String maps to STRING_EX rather than STRING, so
     * strings are written with a length-prefixed UTF-8 payload. Null yields NullSerializer, and
     * any class not listed raises an IOException naming that class.
     */
    public static Serializer getSerializerForNativeValue(@Nullable final Comparable nativeValue) throws IOException {
        if (null == nativeValue) {
            return NullSerializer.INSTANCE;
        }
        if (nativeValue instanceof String) {
            return StringExSerializer.INSTANCE;
        }
        if (nativeValue instanceof Boolean) {
            return BooleanSerializer.INSTANCE;
        }
        if (nativeValue instanceof Short) {
            return ShortSerializer.INSTANCE;
        }
        if (nativeValue instanceof Integer) {
            return IntegerSerializer.INSTANCE;
        }
        if (nativeValue instanceof Long) {
            return LongSerializer.INSTANCE;
        }
        if (nativeValue instanceof Float) {
            return FloatSerializer.INSTANCE;
        }
        if (nativeValue instanceof Double) {
            return DoubleSerializer.INSTANCE;
        }
        if (nativeValue instanceof LocalDateTime) {
            return LocalDateTimeSerializer.INSTANCE;
        }
        if (nativeValue instanceof LocalDate) {
            return LocalDateSerializer.INSTANCE;
        }
        if (nativeValue instanceof JsonEntity) {
            return JsonSerializer.INSTANCE;
        }
        if (nativeValue instanceof CdComparableArray) {
            return CdComparableArraySerializer.INSTANCE;
        }
        if (nativeValue instanceof CdMultiColumnValue) {
            return CdMultiValueKeySerializer.INSTANCE;
        }

        throw new IOException("internal error : missing serializer for class [" + nativeValue.getClass().getName() + "]");
    }

    /**
     * Reverse lookup used after a tag byte has been read. The int indexes the array directly, so a
     * value outside 0 to 13, such as a negative signed byte from readByte, ends in
     * ArrayIndexOutOfBoundsException rather than IOException.
     */
    public static Serializer getSerializerForType(int type) throws IOException {
        return SERIALIZERS[type];
    }

    /**
     * True only for tag 8, LOCAL_DATE_TIME, whose long millis payload can also be read by the
     * converter from getDateTime2DateSerializer.
     */
    public static boolean isDateTime(int type) {
        return type == SerializerType.LOCAL_DATE_TIME.ordinal();
    }

    /**
     * Returns a reader that consumes a LOCAL_DATE_TIME payload and yields a LocalDate. It cannot
     * write or size values.
     */
    public static Serializer getDateTime2DateSerializer() {
        return LocalDateConverterSerializer.INSTANCE;
    }

    /**
     * The ordinals are the tags written to the stream, so the order of the constants is part of
     * the format and must mirror SERIALIZERS.
     */
    private enum SerializerType {
        NULL, STRING, BOOLEAN, SHORT, INTEGER, LONG, FLOAT, DOUBLE, LOCAL_DATE_TIME, LOCAL_DATE, JSON, COMPARABLE_ARRAY, STRING_EX, CDMULTIVALUEKEY
    }
    
    /**
     * write emits the tag and then the payload, but read consumes only the payload. sizeOf
     * estimates heap usage, not encoded length.
     */
    public static abstract class Serializer<T extends Comparable> {

        public abstract void write(DataOutputStream stream, @Nullable T nativeValue) throws IOException;

        @Nullable
        public abstract T read(DataInputStream stream) throws IOException;

        public abstract long sizeOf(@Nullable final T nativeValue);
    }

    static class NullSerializer extends Serializer<Comparable> {

        static NullSerializer INSTANCE = new NullSerializer();

        @Override
        public void write(DataOutputStream stream, @Nullable Comparable nativeValue) throws IOException {
            // The tag alone marks null. There is no payload, so read consumes nothing.
            stream.writeByte(SerializerType.NULL.ordinal());
        }

        @Nullable
        @Override
        public Comparable read(DataInputStream stream) {
            return null;
        }

        @Override
        public long sizeOf(@Nullable final Comparable nativeValue) {
            return 0;
        }
    }

    /**
     * getSerializerForNativeValue never returns this serializer, so it is reached only when
     * reading tag 1.
     */
    static class StringSerializer extends Serializer<String> {

        static StringSerializer INSTANCE = new StringSerializer();

        @Override
        public void write(DataOutputStream stream, String nativeValue) throws IOException {
            stream.writeByte(SerializerType.STRING.ordinal());
            // writeUTF writes a two-byte length and modified UTF-8, so it fails for strings whose
            // encoding exceeds 65535 bytes.
            stream.writeUTF(nativeValue);
        }

        @Override
        public String read(DataInputStream stream) throws IOException {
            return stream.readUTF();
        }

        @Override
        public long sizeOf(@Nullable final String nativeValue) {
            // Fixed 28 plus two per char, so "abc" gives 28 + 6 = 34.
            return 28 + (2 * nativeValue.length());

        }
    }

    static class StringExSerializer extends Serializer<String> {

        static StringExSerializer INSTANCE = new StringExSerializer();

        @Override
        public void write(DataOutputStream stream, String nativeValue) throws IOException {
            // Writes a four-byte byte count and then the raw UTF-8 bytes, so unlike STRING the
            // length is not capped by a two-byte prefix.
            stream.writeByte(SerializerType.STRING_EX.ordinal());
            final byte[] bytes = nativeValue.getBytes(StandardCharsets.UTF_8);
            stream.writeInt(bytes.length);
            stream.write(bytes, 0, bytes.length);
        }

        @Override
        public String read(DataInputStream stream) throws IOException {
            final int len = stream.readInt();
            final byte[] bytes = new byte[len];

            // stream.read may return fewer bytes than asked, so the loop moves the offset forward
            // until all len bytes arrive or the stream ends. With len 10 and a first read of 6,
            // bytesToRead drops to 4 and the next read fills from offset 6.
            int bytesToRead = len;
            int read;
            while ((bytesToRead > 0) && (-1 != (read = stream.read(bytes, len - bytesToRead, bytesToRead)))) {
                bytesToRead -= read;
            }

            // Bytes still unread mean the stream ended early, so the partial buffer is dropped and
            // the IOException reports both counts.
            if (bytesToRead != 0) {
                throw new IOException("could not read [" + len + "] bytes: remaining [" + bytesToRead + "]");
            }

            return new String(bytes, StandardCharsets.UTF_8);
        }

        @Override
        public long sizeOf(@Nullable final String nativeValue) {
            // Same estimate as STRING, based on the char count rather than the UTF-8 byte count.
            return 28 + (2 * nativeValue.length());

        }
    }

    static class BooleanSerializer extends Serializer<Boolean> {

        static BooleanSerializer INSTANCE = new BooleanSerializer();

        @Override
        public void write(DataOutputStream stream, Boolean nativeValue) throws IOException {
            stream.writeByte(SerializerType.BOOLEAN.ordinal());
            // The payload is a single byte.
            stream.writeBoolean(nativeValue);
        }

        @Nullable
        @Override
        public Boolean read(DataInputStream stream) throws IOException {
            return stream.readBoolean();
        }


        @Override
        public long sizeOf(@Nullable final Boolean nativeValue) {
            // Heap size comes from CdRamUsageEstimator, not from the encoded width. The numeric
            // and date serializers below size their values the same way.
            return CdRamUsageEstimator.sizeOf(nativeValue);
        }
    }

    static class ShortSerializer extends Serializer<Short> {

        static ShortSerializer INSTANCE = new ShortSerializer();

        @Override
        public void write(DataOutputStream stream, Short nativeValue) throws IOException {
            stream.writeByte(SerializerType.SHORT.ordinal());
            // The payload is two bytes.
            stream.writeShort(nativeValue);
        }

        @Override
        public Short read(DataInputStream stream) throws IOException {
            return stream.readShort();
        }

        @Override
        public long sizeOf(@Nullable final Short nativeValue) {
            return CdRamUsageEstimator.sizeOf(nativeValue);
        }
    }

    static class IntegerSerializer extends Serializer<Integer> {

        static IntegerSerializer INSTANCE = new IntegerSerializer();

        @Override
        public void write(DataOutputStream stream, Integer nativeValue) throws IOException {
            stream.writeByte(SerializerType.INTEGER.ordinal());
            // The payload is four bytes.
            stream.writeInt(nativeValue);
        }

        @Override
        public Integer read(DataInputStream stream) throws IOException {
            return stream.readInt();
        }

        @Override
        public long sizeOf(@Nullable final Integer nativeValue) {
            return CdRamUsageEstimator.sizeOf(nativeValue);
        }
    }

    static class LongSerializer extends Serializer<Long> {

        static LongSerializer INSTANCE = new LongSerializer();

        @Override
        public void write(DataOutputStream stream, Long nativeValue) throws IOException {
            stream.writeByte(SerializerType.LONG.ordinal());
            // The payload is eight bytes.
            stream.writeLong(nativeValue);
        }

        @Override
        public Long read(DataInputStream stream) throws IOException {
            return stream.readLong();
        }

        @Override
        public long sizeOf(@Nullable final Long nativeValue) {
            return CdRamUsageEstimator.sizeOf(nativeValue);
        }
    }

    static class FloatSerializer extends Serializer<Float> {

        static FloatSerializer INSTANCE = new FloatSerializer();

        @Override
        public void write(DataOutputStream stream, Float nativeValue) throws IOException {
            stream.writeByte(SerializerType.FLOAT.ordinal());
            // The payload is four bytes in float bit form.
            stream.writeFloat(nativeValue);
        }

        @Override
        public Float read(DataInputStream stream) throws IOException {
            return stream.readFloat();
        }

        @Override
        public long sizeOf(@Nullable final Float nativeValue) {
            return CdRamUsageEstimator.sizeOf(nativeValue);
        }
    }

    static class DoubleSerializer extends Serializer<Double> {

        static DoubleSerializer INSTANCE = new DoubleSerializer();

        @Override
        public void write(DataOutputStream stream, Double nativeValue) throws IOException {
            stream.writeByte(SerializerType.DOUBLE.ordinal());
            // The payload is eight bytes in double bit form.
            stream.writeDouble(nativeValue);
        }

        @Override
        public Double read(DataInputStream stream) throws IOException {
            return stream.readDouble();
        }

        @Override
        public long sizeOf(@Nullable final Double nativeValue) {
            return CdRamUsageEstimator.sizeOf(nativeValue);
        }
    }

    static class LocalDateTimeSerializer extends Serializer<LocalDateTime> {

        static LocalDateTimeSerializer INSTANCE = new LocalDateTimeSerializer();

        @Override
        public void write(DataOutputStream stream, LocalDateTime nativeValue) throws IOException {
            stream.writeByte(SerializerType.LOCAL_DATE_TIME.ordinal());
            // Stored as a long of default-chronology millis from CdJodaTimeUtil. read turns the
            // value back into a LocalDateTime through the matching helper.
            stream.writeLong(CdJodaTimeUtil.toDefaultChronologyMillis(nativeValue));
        }

        @Override
        public LocalDateTime read(DataInputStream stream) throws IOException {
            final long millis = stream.readLong();
            return CdJodaTimeUtil.toDefaultChronologyDateTime(millis);
        }

        @Override
        public long sizeOf(@Nullable final LocalDateTime nativeValue) {
            return CdRamUsageEstimator.sizeOf(nativeValue);
        }
    }

    static class LocalDateSerializer extends Serializer<LocalDate> {

        static LocalDateSerializer INSTANCE = new LocalDateSerializer();

        @Override
        public void write(DataOutputStream stream, LocalDate nativeValue) throws IOException {
            stream.writeByte(SerializerType.LOCAL_DATE.ordinal());
            // Stored as an int day count in the default chronology, four bytes.
            stream.writeInt(CdJodaTimeUtil.toDefaultChronologyDays(nativeValue));
        }

        @Override
        public LocalDate read(DataInputStream stream) throws IOException {
            final int days = stream.readInt();
            return CdJodaTimeUtil.toDefaultChronologyDate(days);
        }

        @Override
        public long sizeOf(@Nullable final LocalDate nativeValue) {
            return CdRamUsageEstimator.sizeOf(nativeValue);
        }
    }

    /**
     * Read-only bridge that parses the eight-byte millis payload of a LOCAL_DATE_TIME value and
     * converts it to a LocalDate through CdJodaTimeUtil. A caller that has checked isDateTime can
     * use it to load a stored date-time as a date.
     */
    static class LocalDateConverterSerializer extends Serializer<LocalDate> {

        static LocalDateConverterSerializer INSTANCE = new LocalDateConverterSerializer();

        @Override
        public void write(DataOutputStream stream, LocalDate nativeValue) throws IOException {
            // It has no tag of its own and is absent from SERIALIZERS, so writing through it is
            // treated as a programming error.
            throw new CdShouldNotBeHereProgrammingException();
        }

        @Override
        public LocalDate read(DataInputStream stream) throws IOException {
            final long millis = stream.readLong();
            return CdJodaTimeUtil.toDefaultChronologyDate(millis);
        }

        @Override
        public long sizeOf(@Nullable final LocalDate nativeValue) {
            throw new CdShouldNotBeHereProgrammingException();
        }
    }

    static class JsonSerializer extends Serializer<JsonEntity> {

        static JsonSerializer INSTANCE = new JsonSerializer();

        @Override
        public void write(DataOutputStream stream, JsonEntity nativeValue) throws IOException {
            stream.writeByte(SerializerType.JSON.ordinal());
            // The payload format belongs to JsonEntity. Its read must consume exactly what write
            // produced, because the next tag follows straight after.
            nativeValue.write(stream);
        }

        @Override
        public JsonEntity read(DataInputStream stream) throws IOException {
            return JsonEntity.read(stream);
        }

        @Override
        public long sizeOf(@Nullable final JsonEntity nativeValue) {
            // This exception is unchecked, and the array sizeOf methods catch only IOException.
            // Sizing an array that holds a JsonEntity therefore fails instead of skipping that
            // item.
            throw new RuntimeException("internal error : JSON backup not supported yet");
        }
    }

    static class CdComparableArraySerializer extends Serializer<CdComparableArray> {

        static CdComparableArraySerializer INSTANCE = new CdComparableArraySerializer();

        @Override
        public void write(DataOutputStream stream, CdComparableArray nativeValue) throws IOException {
            // Layout is tag 11, an int element count, then each element with its own tag and
            // payload. For ["a", 5] that is byte 11, int 2, byte 12, int 1, byte 0x61, byte 4, int
            // 5.
            stream.writeByte(SerializerType.COMPARABLE_ARRAY.ordinal());
            stream.writeInt(nativeValue.size());

            for (int i = 0; i < nativeValue.size(); i++) {
                final Comparable item = nativeValue.get(i);
                // An element of an unsupported type throws here after the count and any earlier
                // elements are already on the stream, leaving a partial record.
                final Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForNativeValue(item);
                //noinspection unchecked
                serializer.write(stream, item);
            }
        }

        @Nullable
        @Override
        public CdComparableArray read(DataInputStream stream) throws IOException {
            // The stored count becomes the array length. Each element's tag is read and resolved
            // first, so a nested array recurses through this same method.
            final Comparable[] array = new Comparable[stream.readInt()];

            for (int i = 0; i < array.length; i++) {
                final Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForType(stream.readByte());
                array[i] = serializer.read(stream);
            }

            return new CdComparableArray(array);
        }

        @Override
        public long sizeOf(@Nullable final CdComparableArray nativeValue) {

            if (nativeValue == null) {
                return 0;
            }

            final Comparable[] array = nativeValue.getArray();

            // Size is the shallow wrapper, plus the shallow backing array, plus each element's own
            // estimate. Null elements resolve to NullSerializer and add 0.
            long size = CdRamUsageEstimator.shallowSizeOf(nativeValue) + CdRamUsageEstimator.shallowSizeOf(array);

            for (final Comparable item : array) {
                try {
                    final Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForNativeValue(item);
                    //noinspection unchecked
                    size += serializer.sizeOf(item);
                } catch (IOException ignore) {
                    // items without a serializer are not counted
                }
            }

            return size;
        }
    }

    /**
     * Uses the same layout, reading and sizing as the comparable array serializer, but is tagged
     * 13 and rebuilds a CdMultiColumnValue.
     */
    static class CdMultiValueKeySerializer extends Serializer<CdMultiColumnValue> {

        static CdMultiValueKeySerializer INSTANCE = new CdMultiValueKeySerializer();

        @Override
        public void write(DataOutputStream stream, CdMultiColumnValue nativeValue) throws IOException {
            stream.writeByte(SerializerType.CDMULTIVALUEKEY.ordinal());
            // The element count comes before the elements, so read can allocate the array before
            // it decodes any element.
            stream.writeInt(nativeValue.size());

            for (int i = 0; i < nativeValue.size(); i++) {
                final Comparable item = nativeValue.get(i);
                final Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForNativeValue(item);
                //noinspection unchecked
                serializer.write(stream, item);
            }
        }

        @Nullable
        @Override
        public CdMultiColumnValue read(DataInputStream stream) throws IOException {
            final Comparable[] array = new Comparable[stream.readInt()];

            for (int i = 0; i < array.length; i++) {
                // Each element tag must be consumed before its payload, just as in the comparable
                // array reader.
                final Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForType(stream.readByte());
                array[i] = serializer.read(stream);
            }

            return new CdMultiColumnValue(array);
        }

        @Override
        public long sizeOf(@Nullable final CdMultiColumnValue nativeValue) {

            if (nativeValue == null) {
                return 0;
            }

            final Comparable[] array = nativeValue.getArray();

            // A null value returns 0 before this point. Otherwise the wrapper and array are
            // counted shallowly and each element is added separately.
            long size = CdRamUsageEstimator.shallowSizeOf(nativeValue) + CdRamUsageEstimator.shallowSizeOf(array);

            for (final Comparable item : array) {
                try {
                    final Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForNativeValue(item);
                    //noinspection unchecked
                    size += serializer.sizeOf(item);
                } catch (IOException ignore) {
                    // items without a serializer are not counted
                }
            }

            return size;
        }

    }
}
