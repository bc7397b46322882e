package rallemex.dorvefen.olap.schema;

public class OlapSchemaInfo {
}
