package rallemex.dorvefen.olap.entity.result.tidy;


public enum TidyTableClassID {
}
