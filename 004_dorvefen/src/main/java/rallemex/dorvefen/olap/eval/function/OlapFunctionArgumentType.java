package rallemex.dorvefen.olap.eval.function;

/**
 * How a function argument is used: VALUE arguments are evaluated for their cell value (e.g. the
 * numeric expression of Sum), ENTITY arguments only for the entity they denote (set, member...).
 */
public enum OlapFunctionArgumentType {
    VALUE(true),
    ENTITY(false);

    /**
     * True only for VALUE: such arguments need their cell value, not just the entity they denote.
     */
    private final boolean valuable;

    OlapFunctionArgumentType(boolean valuable) {
        this.valuable = valuable;
    }

    public boolean isValuable() {
        return valuable;
    }
}
