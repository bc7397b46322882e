package rallemex.dorvefen.olap.component.mdx;

public interface ICompilationInfo {
}
