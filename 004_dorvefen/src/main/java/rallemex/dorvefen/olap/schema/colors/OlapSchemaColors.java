package rallemex.dorvefen.olap.schema.colors;

public class OlapSchemaColors {
}
