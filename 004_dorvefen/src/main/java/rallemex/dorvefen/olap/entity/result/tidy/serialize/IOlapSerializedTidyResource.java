package rallemex.dorvefen.olap.entity.result.tidy.serialize;


public interface IOlapSerializedTidyResource {
}
