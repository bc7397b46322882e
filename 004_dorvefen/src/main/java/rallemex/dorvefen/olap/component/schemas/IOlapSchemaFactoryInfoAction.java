package rallemex.dorvefen.olap.component.schemas;

public interface IOlapSchemaFactoryInfoAction {
}
