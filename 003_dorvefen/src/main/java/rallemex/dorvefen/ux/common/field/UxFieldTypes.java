package rallemex.dorvefen.ux.common.field;

import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The field types known by the console editors.
 */
public abstract class UxFieldTypes {

    public static final UxFieldType STRING = new UxFieldType("string");
    public static final UxFieldType TEXT = new UxFieldType("text");
    public static final UxFieldType MDX = new UxFieldType("mdx");
    public static final UxFieldType INTEGER = new UxFieldType("integer");
    public static final UxFieldType BOOLEAN = new UxFieldType("boolean");

    private UxFieldTypes() {
    }

    /**
     * Choices among the given values; each caption is the translated enum tag of the value type.
     */
    public static <T> UxFieldType ENUMERABLE(UxBabylonService babylon, Class<T> type, List<T> values) {
        Map<String, String> choices = new LinkedHashMap<>();
        for (T value : values) {
            // Enums map by name() and other values by String.valueOf, so a null value becomes
            // "null". With duplicate names, the first position and the last caption are kept.
            String name = value instanceof Enum<?> e ? e.name() : String.valueOf(value);
            choices.put(name, babylon.translateEnumCaption(type, name));
        }
        return new UxFieldType("enumerable", choices);
    }

    /**
     * A nested model whose type is one of the variants (each a model field type).
     */
    public static UxFieldType MODEL(UxQueryContext context, UxFieldType... variants) {
        // Variants without choices add nothing. For a key shared by two variants, the later
        // caption wins.
        Map<String, String> choices = new LinkedHashMap<>();
        for (UxFieldType variant : variants) {
            if (variant.getChoices() != null) {
                choices.putAll(variant.getChoices());
            }
        }
        return new UxFieldType("model", choices);
    }

    /**
     * Choices among the available locales, captioned in the user's language.
     */
    public static UxFieldType LOCALE(UxBabylonService babylon) {
        Map<String, String> choices = new LinkedHashMap<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            String tag = locale.toLanguageTag();
            // The root locale's tag is "und" and is skipped, as is an empty tag. Captions use the
            // user's locale from babylon.
            if (!tag.isEmpty() && !"und".equals(tag)) {
                choices.put(tag, locale.getDisplayName(babylon.getLocale()));
            }
        }
        return new UxFieldType("locale", choices);
    }
}
