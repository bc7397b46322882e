/*
 * Holds an ordered list of JSON values and writes it to, or reads it from, a binary stream. The
 * format is a type tag byte of 0, a four-byte element count, then each element in its own tagged
 * encoding. Elements are read back through JsonValue.read, so nested values of any type recurse
 * through the same dispatch. Visitors walk the elements before the array itself.
 */
package rallemex.common.gvi.json;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JsonArray extends JsonValue
{

    private final List<JsonValue> elements;

    public JsonArray()
    {
        // The default list is immutable, so an empty array built this way can't gain elements
        // through its list.
        this(Collections.<JsonValue>emptyList());
    }

    public JsonArray(List<JsonValue> elements)
    {
        // The list is kept as given, not copied, so later changes by the caller show through
        // getElements, equals and hashCode.
        this.elements = elements;
    }

    @Override
    public void accept(IJsonValueVisitor visitor)
    {
        for (JsonValue element : elements)
        {
            element.accept(visitor);
        }
        // Elements are visited first, so a visitor sees nested containers before the array that
        // holds them.
        visitor.visit(this);
    }

    @Override
    public void write(JsonOutputContext context) throws IOException
    {
        DataOutputStream stream = context.getStream();
        stream.writeByte(0);

        stream.writeInt(elements.size());

        for (JsonValue element : elements)
        {
            element.write(context);
        }
    }

    public static JsonValue read(JsonInputContext context) throws IOException
    {
        DataInputStream stream = context.getStream();

        List<JsonValue> elements = new ArrayList<JsonValue>();

        // The tag byte was consumed before this method runs, so the stream is already positioned
        // at the count.
        int count = stream.readInt();

        for (int ii = 0; ii < count; ii++)
        {
            JsonValue value = JsonValue.read(context);
            elements.add(value);
        }

        return new JsonArray(elements);
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "Array";
    }

    public int getSize()
    {
        return elements.size();
    }

    public JsonValue getElement(int index)
    {
        return elements.get(index);
    }

    public List<JsonValue> getElements()
    {
        return elements;
    }

    /**
     * Any call throws a JsonException, so callers must check the value's type before asking for a
     * native value.
     */
    @Override
    public Object getJavaNativeValue()
    {
        // can't convert
        throw new JsonException("internal error : inconsistent usage of getJavaNativeValue");
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JsonArray jsonArray = (JsonArray) o;

        if (elements != null ? !elements.equals(jsonArray.elements) : jsonArray.elements != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        return elements != null ? elements.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return "[...]";
    }

}
