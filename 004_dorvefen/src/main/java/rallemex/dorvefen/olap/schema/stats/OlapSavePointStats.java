package rallemex.dorvefen.olap.schema.stats;

public class OlapSavePointStats {
}
