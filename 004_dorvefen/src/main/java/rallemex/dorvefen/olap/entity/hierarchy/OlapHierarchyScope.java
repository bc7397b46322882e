package rallemex.dorvefen.olap.entity.hierarchy;


public enum OlapHierarchyScope {
}
