package rallemex.common.property;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Describes a property of a bean class (e.g. for the editors of the UI and the validations): its
 * name, its group, whether it is mandatory and how its value is accessed (through the field itself
 * or through its getter/setter).
 */
public abstract class CdProperty {

    public enum Access {
        FIELD,
        METHOD
    }

    @Nullable
    private final String groupName;
    private final Class<?> ownerClass;
    private final String name;
    private final Access access;
    private final boolean mandatory;
    private final boolean visible;
    @Nullable
    private final List<Object> prototypes;

    protected CdProperty(@Nullable final String groupName, final Class<?> ownerClass, final String name, final Access access,
                         final boolean mandatory, final boolean visible, @Nullable final List<Object> prototypes) {
        this.groupName = groupName;
        this.ownerClass = ownerClass;
        this.name = name;
        this.access = access;
        this.mandatory = mandatory;
        this.visible = visible;
        this.prototypes = prototypes;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getGroupName() {
        return groupName;
    }

    public Access getAccess() {
        return access;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isVisible() {
        return visible;
    }

    public abstract boolean isReadOnly();

    /**
     * The type of the value: the return type of the getter, or the type of the field (field access,
     * or no getter named after the property).
     */
    public Class<?> getType() {
        final Method getter = findGetter();
        return getter != null ? getter.getReturnType() : getField().getType();
    }

    /**
     * The generic type of the value (e.g. the item type of a list), found as getType finds the type.
     */
    public Type getGenericType() {
        final Method getter = findGetter();
        return getter != null ? getter.getGenericReturnType() : getField().getGenericType();
    }

    /**
     * The type deciding which editor the UI uses for the value (by default its type).
     */
    public Class<?> getTypeForDefaultEditor() {
        return getType();
    }

    /**
     * The values the UI may offer: the names of the constants of an enum type, null otherwise.
     */
    @Nullable
    public List<String> getPossibleValues(@Nullable final Object modelOwner, @Nullable final Object model) {
        final Class<?> type = getType();
        if (!type.isEnum()) {
            return null;
        }
        final List<String> values = new ArrayList<>();
        for (final Object constant : type.getEnumConstants()) {
            values.add(((Enum<?>) constant).name());
        }
        return values;
    }

    /**
     * The instances the UI may offer as value of a polymorphic property, null when none.
     */
    @Nullable
    public List<Object> getAllPrototypes(@Nullable final Object model) {
        return prototypes;
    }

    public boolean isForIncrLoad() {
        return false;
    }

    public boolean isForPartitioning() {
        return false;
    }

    @Nullable
    public Object get(final Object bean) throws InvocationTargetException, IllegalAccessException {
        final Method getter = findGetter();
        return getter != null ? getter.invoke(bean) : getField().get(bean);
    }

    protected Field getField() {
        for (Class<?> cl = ownerClass; cl != null; cl = cl.getSuperclass()) {
            try {
                final Field field = cl.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the super class
            }
        }
        throw new RuntimeException("property [" + ownerClass.getSimpleName() + "." + name + "] : missing field");
    }

    /**
     * The get/is method named after the property for method access; null for field access or when
     * the class has none (the properties named after a field whose accessors are named otherwise).
     */
    @Nullable
    protected Method findGetter() {
        if (access == Access.FIELD) {
            return null;
        }
        final String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        final Method getter = findMethod("get" + suffix, 0);
        return getter != null ? getter : findMethod("is" + suffix, 0);
    }

    @Nullable
    protected Method findMethod(final String methodName, final int paramCount) {
        for (Class<?> cl = ownerClass; cl != null; cl = cl.getSuperclass()) {
            for (final Method method : cl.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == paramCount && !method.isBridge()) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return ownerClass.getSimpleName() + "." + name;
    }
}
