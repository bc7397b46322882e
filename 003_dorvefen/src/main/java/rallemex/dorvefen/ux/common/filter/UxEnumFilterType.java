package rallemex.dorvefen.ux.common.filter;

import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Filter over the constants of an enum: the client offers each constant with its translated
 * caption.
 */
@SuppressWarnings("unused")
public class UxEnumFilterType implements UxSerializable {

    private final Map<String, String> values;

    private UxEnumFilterType(Map<String, String> values) {
        this.values = values;
    }

    /**
     * Keys are the constant names in declaration order, kept by the LinkedHashMap. Captions come
     * from babylon.translateEnum, so the client lists choices in enum order.
     */
    public static <E extends Enum<E>> UxEnumFilterType create(UxBabylonService babylon, Class<E> enumType) {
        Map<String, String> values = new LinkedHashMap<>();
        for (E value : enumType.getEnumConstants()) {
            values.put(value.name(), babylon.translateEnum(enumType, value.name()));
        }
        return new UxEnumFilterType(values);
    }

    public Map<String, String> getValues() {
        return values;
    }
}
