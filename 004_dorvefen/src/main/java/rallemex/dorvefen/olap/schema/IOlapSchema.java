package rallemex.dorvefen.olap.schema;

public interface IOlapSchema {
}
