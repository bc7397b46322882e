package rallemex.dorvefen.olap.schema.stats;

import rallemex.dorvefen.olap.goodies.unresolverows.OlapUnresolvedRowsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * What the statistics of a schema are computed with, and the warnings raised meanwhile.
 */
public class OlapStatsContext {

    private final OlapUnresolvedRowsManager unresolvedRowsManager;
    private final List<String> warnings = new ArrayList<>();

    public OlapStatsContext(OlapUnresolvedRowsManager unresolvedRowsManager) {
        this.unresolvedRowsManager = unresolvedRowsManager;
    }

    public OlapUnresolvedRowsManager getUnresolvedRowsManager() {
        return unresolvedRowsManager;
    }

    /**
     * Synchronized: warnings may be added from several threads while the statistics are computed.
     */
    public synchronized void addWarning(String warning) {
        warnings.add(warning);
    }

    /**
     * Returns a copy, so the caller may iterate while warnings are still being added.
     */
    public synchronized List<String> getWarnings() {
        return new ArrayList<>(warnings);
    }
}
