package rallemex.dorvefen.olap.schema;

public class OlapSchemaDimensionIndex {
}
