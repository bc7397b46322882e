package rallemex.dorvefen.olap.component.schemas;

public class OlapEngineSchemaDefFactoryHelper {
}
