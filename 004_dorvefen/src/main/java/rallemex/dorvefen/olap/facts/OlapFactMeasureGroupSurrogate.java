package rallemex.dorvefen.olap.facts;

/**
 * Stands for a measure group manager where only its identity is needed (e.g. as a key), without
 * exposing the manager.
 */
public final class OlapFactMeasureGroupSurrogate {

    /**
     * There is no equals or hashCode here, so as a key two surrogates of the same manager differ.
     */
    private final OlapFactMeasureGroupBaseManager manager;

    public OlapFactMeasureGroupSurrogate(OlapFactMeasureGroupBaseManager manager) {
        this.manager = manager;
    }

    public OlapFactMeasureGroupBaseManager getFactManager() {
        return manager;
    }

    @Override
    public String toString() {
        // Logs and errors show the manager rather than the surrogate.
        return manager.toString();
    }
}
