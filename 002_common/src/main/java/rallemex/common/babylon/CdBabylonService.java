package rallemex.common.babylon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Translates tags for one locale. By default the tags are looked up in the resource bundle named
 * after the concrete class; a tag found nowhere is returned as is (the very same instance).
 */
public abstract class CdBabylonService {

    /**
     * Tags known to be missing, not looked up again.
     */
    protected final Set<String> missings = ConcurrentHashMap.newKeySet();

    public abstract Locale getLocale();

    public String translate(final String tag, final Serializable... params) {
        return CdBabylonUtils.translate(missings, getLocale(), getClass(), Collections.emptyList(), tag, params);
    }

    /**
     * Looks the tag up in the bundle named after the class, then in those of its super classes.
     */
    public String translate(final Class<?> localization, final String tag, final Serializable... params) {
        final List<Class> alternates = new ArrayList<>();
        for (Class<?> sc = localization.getSuperclass(); sc != null && sc != Object.class; sc = sc.getSuperclass()) {
            alternates.add(sc);
        }
        // not the shared set: a tag missing from one bundle may be present in another one
        return CdBabylonUtils.translate(ConcurrentHashMap.newKeySet(), getLocale(), localization, alternates, tag, params);
    }

    /**
     * The caption of an enum value (tag "EnumSimpleName.NAME"), or the name itself when missing.
     */
    public String translateEnum(final Class<?> enumType, final String name) {
        final String tag = enumType.getSimpleName() + "." + name;
        final String localized = translate(tag);
        return localized == tag ? name : localized;
    }

    @Nullable
    public String translateEnumDescription(final Class<?> enumType, final String name) {
        final String tag = enumType.getSimpleName() + "." + name + ".description";
        final String localized = translate(tag);
        return localized == tag ? null : localized;
    }

    /**
     * The order configured for a tag (entry "tag.order"), or null when none.
     */
    @Nullable
    public Integer getOrder(final String tag) {
        final String orderTag = tag + ".order";
        final String localized = translate(orderTag);
        if (localized == orderTag) {
            return null;
        }
        try {
            return Integer.valueOf(localized.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
