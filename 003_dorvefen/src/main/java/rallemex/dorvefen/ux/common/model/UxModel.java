package rallemex.dorvefen.ux.common.model;

import rallemex.dorvefen.ux.UxSerializable;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A server object as edited in the console: the persistent id of its model type, the revision it
 * was read at (optimistic locking) and its property values (nested objects are models too).
 */
@SuppressWarnings("unused")
public class UxModel implements UxSerializable {

    private final String type;
    private final int revNumber;
    private final Map<String, Object> values;
    @Nullable
    private final Map<String, UxModelProperty> properties;

    /**
     * The values map is kept as given, not copied. properties is null for a model sent back by the
     * client.
     */
    public UxModel(String type, int revNumber, Map<String, Object> values, @Nullable Map<String, UxModelProperty> properties) {
        this.type = type;
        this.revNumber = revNumber;
        this.values = values;
        this.properties = properties;
    }

    /**
     * A model as sent back by the client: values only.
     */
    public static UxModel create(String type, int revNumber, @Nullable Map<String, Object> values) {
        // A null values map becomes an empty one, so getValues never returns null.
        return new UxModel(type, revNumber, values != null ? values : new LinkedHashMap<>(), null);
    }

    public String getType() {
        return type;
    }

    public int getRevNumber() {
        return revNumber;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * Returns null both for a missing name and for a null value. containsKey on getValues tells
     * the two apart.
     */
    @Nullable
    public Object getValue(String name) {
        return values.get(name);
    }
}
