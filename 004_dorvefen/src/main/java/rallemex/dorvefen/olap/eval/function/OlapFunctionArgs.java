package rallemex.dorvefen.olap.eval.function;

import org.jetbrains.annotations.Nullable;

/**
 * Signature of a function: the accepted number of arguments and, per position, whether the
 * argument is an option keyword, a lambda (evaluated per tuple of a set) and its type.
 */
public class OlapFunctionArgs {
    private final int minArgs;
    private final int maxArgs;

    public OlapFunctionArgs(int argCount) {
        // Exactly argCount arguments.
        this(argCount, argCount);
    }

    public OlapFunctionArgs(int minArgs, int maxArgs) {
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
    }

    public int getMinArgs() {
        return minArgs;
    }

    public int getMaxArgs() {
        return maxArgs;
    }

    public boolean acceptArgCount(int count) {
        // Both bounds are inclusive. A min greater than the max accepts no count.
        return count >= minArgs && count <= maxArgs;
    }

    public boolean isOption(int pos) {
        return false;
    }

    public boolean isLambda(int pos) {
        return false;
    }

    /**
     * Null when the position has no declared type; such an argument is not evaluated for its value.
     */
    @Nullable
    public OlapFunctionArgumentType getType(int pos) {
        return null;
    }

    @Override
    public String toString() {
        // Integer.MAX_VALUE means no upper bound: (1, MAX_VALUE) prints [1..], and (2, 3) prints
        // [2..3].
        return maxArgs == Integer.MAX_VALUE ? "[" + minArgs + "..]" : "[" + minArgs + ".." + maxArgs + "]";
    }
}
