package rallemex.dorvefen.olap.schema.stats;

public class OlapStatsFields {
}
