package rallemex.common.property;

/**
 * A property that can only be read.
 */
public class CdReadProperty extends CdProperty {

    public CdReadProperty(final Class<?> ownerClass, final String name) {
        this(ownerClass, name, Access.METHOD);
    }

    /**
     * Always read-only, not mandatory, visible and without prototypes; only the access kind can be
     * chosen.
     */
    public CdReadProperty(final Class<?> ownerClass, final String name, final Access access) {
        // No group is given here.
        super(null, ownerClass, name, access, false, true, null);
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
