package rallemex.dorvefen.cluster.shared.common;

import org.jetbrains.annotations.Nullable;

/**
 * Reference to a cluster object, equal by uid within its ref type; the object it designates may be
 * bound to it (setReferenced) so a lookup can skip the maps.
 */
public abstract class S_ObjectRef {

    private final String __debug;
    private final long uid;

    /**
     * Transient, so a ref that has been serialized arrives with nothing bound. Volatile, so a
     * binding set by one thread is seen by the others.
     */
    @Nullable
    private transient volatile Object referenced;

    protected S_ObjectRef(String __debug, long uid) {
        this.__debug = __debug;
        this.uid = uid;
    }

    @Nullable
    public Object getReferenced() {
        return referenced;
    }

    public void setReferenced(@Nullable Object referenced) {
        this.referenced = referenced;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The classes must match exactly: ref classes such as S_CubeRef count their uids
        // separately from 0, so the same uid recurs across types.
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        return uid == ((S_ObjectRef) other).uid;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(uid);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + __debug + "/" + uid + "]";
    }
}
