package rallemex.dorvefen.olap.component.mdx;

public class OlapEngineMdxHelper {
}
