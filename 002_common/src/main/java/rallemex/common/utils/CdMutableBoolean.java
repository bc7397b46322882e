package rallemex.common.utils;

/**
 * A boolean that lambdas can change.
 */
public class CdMutableBoolean {

    /**
     * Public and unsynchronized. A captured local must be effectively final, hence this holder.
     */
    public boolean value;

    public CdMutableBoolean() {
    }

    public CdMutableBoolean(final boolean value) {
        this.value = value;
    }
}
