package rallemex.common.lang;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.Nullable;

public abstract class CdAbstractEnumHelper {

    /**
     * The value (public static final field) of the enumeration class having that position, null
     * when none.
     */
    @Nullable
    public static CdAbstractEnum fromPosition(final Class<? extends CdAbstractEnum> clazz, final int position) {
        // getFields returns public fields only, inherited ones included, in no guaranteed order,
        // so when two fields share a position either may be returned.
        for (final Field field : clazz.getFields()) {
            final int modifiers = field.getModifiers();
            // Skips fields whose declared type is not the class or a subclass of it, even when
            // they hold a value.
            if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers) && clazz.isAssignableFrom(field.getType())) {
                try {
                    final CdAbstractEnum value = (CdAbstractEnum) field.get(null);
                    if (value != null && value.getPosition() == position) {
                        return value;
                    }
                } catch (IllegalAccessException ignored) {
                    // public fields only
                }
            }
        }
        return null;
    }
}
