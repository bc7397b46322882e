package rallemex.common.utils;

/**
 * An int that lambdas can change.
 */
public class CdMutableInt {

    /**
     * Public and unsynchronized. A captured local must be effectively final, hence this holder.
     */
    public int value;

    public CdMutableInt() {
    }

    public CdMutableInt(final int value) {
        this.value = value;
    }
}
