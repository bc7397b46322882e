package rallemex.dorvefen.olap.goodies.perspective;

public class OlapPerspectiveDefinitionLine {
}
