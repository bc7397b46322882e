/*
 * Gathers statistics for a full schema load. It builds a configuration label once from the load
 * properties, creates one per-facts stats object for each cube and facts pair passed to
 * createStats, and captures RAM sizes when facts processing completes. print writes a summary of
 * elapsed times per facts entry, then each entry's detailed output in registration order.
 */
package rallemex.dorvefen.olap.schema.stats;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderFacts;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.List;

import static rallemex.dorvefen.olap.schema.stats.OlapSchemaStats.println;

public class OlapSchemaFullLoadStats {
    private final String configuration;
    /**
     * Additions lock on the list itself, and entries keep the order in which createStats
     * registered them.
     */
    private final List<OlapSchemaFactsBuilderStats> factsStats;

    private volatile long memberMapperRamSize;
    private volatile long bridgeRamSize;
    private volatile long lookupTableRamSize;

    public OlapSchemaFullLoadStats(OlapProperties props) {
        factsStats = new ArrayList<>();
        configuration = setupConfiguration(props);
    }

    /**
     * Example: 4 reading threads, 8 processing threads, queue size 100 and batch 1000 give "RT:4
     * PT:8 PQ:100 PB:1000".
     */
    public static String setupConfiguration(OlapProperties props) {
        return "RT:" + props.getLoadReadingThreadCount() +
            " PT:" + props.getLoadProcessingThreadCount() +
            " PQ:" + props.getLoadProcessingQueueSize() +
            " PB:" + props.getLoadReadingRowBatch(false);
    }

    public void onFactsProcessingStarted() {
    }

    /**
     * Takes a snapshot of the sizes at this moment. A later call overwrites the values, and before
     * the first call the getters return 0.
     */
    public void onFactsProcessingCompleted(OlapBuilderContext context, OlapSchema schema) {
        memberMapperRamSize = context.memberMapperRamSize();
        bridgeRamSize = schema.bridgeSizeOf();
        lookupTableRamSize = schema.lookupTableSizeOf();
    }

    public String getConfiguration() {
        return configuration;
    }

    public long getMemberMapperRamSize() {
        return memberMapperRamSize;
    }

    public long getBridgeRamSize() {
        return bridgeRamSize;
    }

    public long getLookupTableRamSize() {
        return lookupTableRamSize;
    }

    public OlapSchemaFactsBuilderStats createStats(OlapRegularCube cube, OlapBuilderFacts facts) {
        // Each per-facts object receives the same configuration label, so its own output can show
        // it.
        OlapSchemaFactsBuilderStats stats = new OlapSchemaFactsBuilderStats(configuration, cube, facts);
        synchronized (factsStats) {
            factsStats.add(stats);
        }
        return stats;
    }

    public void print(StringBuilder sb) {
        OlapStatsFields fieldsF = new OlapStatsFields();
        // The first pass puts one field per facts entry, its name with its elapsed time, into a
        // single block that is printed before the detailed sections.
        for (OlapSchemaFactsBuilderStats factsStat : factsStats) {
            fieldsF.addFields("F: " + factsStat.getName(),
                factsStat.formatElapsedTime());
        }
        println(sb, "");
        println(sb, fieldsF.toString());

        for (OlapSchemaFactsBuilderStats factsStat : factsStats) {
            println(sb, "");
            println(sb, "F : " + factsStat.getName());
            factsStat.print(sb);
        }
    }
}
