package rallemex.dorvefen.ux.common.model;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.ux.common.field.UxFieldType;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.query.UxQueryContext;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Model type of a server class without a dedicated type: its properties are the CdProperty
 * constants of the class (and super classes), or else its plain fields. Secrets (passwords) and
 * binary fields are neither sent nor read back, but for a password the query asks for.
 */
class UxGenericModelType<T> extends UxModelType<T> {

    private static final String PASSWORD = "password";

    private final List<CdProperty> properties;

    UxGenericModelType(Class<T> serverModelClass) {
        super(serverModelClass.getSimpleName(), serverModelClass);
        this.properties = collectProperties(serverModelClass);
    }

    /**
     * Walks the class and then its superclasses up to Object, so subclass entries come first.
     */
    private static List<CdProperty> collectProperties(Class<?> serverModelClass) {
        List<CdProperty> declared = new ArrayList<>();
        for (Class<?> cl = serverModelClass; cl != null && cl != Object.class; cl = cl.getSuperclass()) {
            for (Field field : cl.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && CdProperty.class.isAssignableFrom(field.getType())) {
                    try {
                        // The CdProperty constants may be private. They are static, hence
                        // get(null).
                        field.setAccessible(true);
                        declared.add((CdProperty) field.get(null));
                    } catch (IllegalAccessException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
        // Any CdProperty constant wins. The plain fields are then ignored entirely, even those no
        // constant describes.
        if (!declared.isEmpty()) {
            return declared;
        }
        for (Class<?> cl = serverModelClass; cl != null && cl != Object.class; cl = cl.getSuperclass()) {
            for (Field field : cl.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Static, transient and array fields are skipped, so for example byte[] content is
                // never exposed.
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.getType().isArray()) {
                    declared.add(new CdReadWriteProperty(cl, field.getName(), CdProperty.Access.FIELD));
                }
            }
        }
        return declared;
    }

    @Override
    protected void doSetupProperties(UxQueryContext context, @Nullable Object modelOwner, @Nullable T model) {
        for (CdProperty property : properties) {
            // Matches any name containing "password" in any case, e.g. "dbPasswordHash". Such
            // properties are dropped unless the context asks for one of the two setup infos.
            if (property.getName().toLowerCase().contains(PASSWORD)) {
                // only where the query asks for it (a user's password, shown when the service
                // needs passwords); never mandatory: left empty, the stored one stays
                boolean optional = context.isModelTypeSetupInfo("OPTIONAL_PASSWORD");
                if (optional || context.isModelTypeSetupInfo("NOT_REQUIRED_PASSWORD")) {
                    addProperty(context, "group.general", property, UxFieldTypes.STRING, optional, false, false);
                }
                continue;
            }
            addProperty(context, "group.general", property, fieldType(property.getType()), property.isVisible(), property.isReadOnly(), property.isMandatory());
        }
    }

    /**
     * boolean and int/long (with their wrappers) map to their own types. Everything else,
     * including double, short and enums, is edited as a string.
     */
    private static UxFieldType fieldType(Class<?> type) {
        if (type == boolean.class || type == Boolean.class) {
            return UxFieldTypes.BOOLEAN;
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class) {
            return UxFieldTypes.INTEGER;
        }
        return UxFieldTypes.STRING;
    }
}
