package rallemex.common.property;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A property that can be read and written.
 */
public class CdReadWriteProperty extends CdProperty {

    /**
     * Same as the boolean constructor with mandatory false: method access, visible, no group.
     */
    public CdReadWriteProperty(final Class<?> ownerClass, final String name) {
        this(null, ownerClass, name, false);
    }

    /**
     * Not mandatory, visible, no group, no prototypes.
     */
    public CdReadWriteProperty(final Class<?> ownerClass, final String name, final Access access) {
        super(null, ownerClass, name, access, false, true, null);
    }

    /**
     * The values of a polymorphic property are chosen among the prototypes.
     */
    public CdReadWriteProperty(final Class<?> ownerClass, final String name, final Access access, final List<Object> prototypes) {
        super(null, ownerClass, name, access, false, true, prototypes);
    }

    /**
     * Method access and visible; the group is null.
     */
    public CdReadWriteProperty(final Class<?> ownerClass, final String name, final boolean mandatory) {
        this(null, ownerClass, name, mandatory);
    }

    public CdReadWriteProperty(final Class<?> ownerClass, final String name, final boolean mandatory, final boolean visible) {
        super(null, ownerClass, name, Access.METHOD, mandatory, visible, null);
    }

    public CdReadWriteProperty(@Nullable final String groupName, final Class<?> ownerClass, final String name, final boolean mandatory) {
        super(groupName, ownerClass, name, Access.METHOD, mandatory, true, null);
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * The setter name is built from the property name, e.g. "size" gives "setSize". An empty name
     * throws StringIndexOutOfBoundsException at the charAt call.
     */
    public void set(final Object bean, @Nullable final Object value) throws InvocationTargetException, IllegalAccessException {
        final String suffix = Character.toUpperCase(getName().charAt(0)) + getName().substring(1);
        // With field access no setter is looked up at all, so a setter is skipped even when one
        // exists.
        final Method setter = getAccess() == Access.METHOD ? findMethod("set" + suffix, 1) : null;
        if (setter != null) {
            setter.invoke(bean, value);
        } else {
            // field access, or no setter named after the property
            getField().set(bean, value);
        }
    }
}
