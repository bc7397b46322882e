package rallemex.common.utils;

@FunctionalInterface
public interface CdIntConsumer {

    /**
     * Takes a primitive int, so no boxing happens per value.
     */
    void accept(int value);
}
