package rallemex.dorvefen.olap.cube;

public class OlapSubSelectCube {
}
