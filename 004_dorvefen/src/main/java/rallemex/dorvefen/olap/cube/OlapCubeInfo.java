package rallemex.dorvefen.olap.cube;

public class OlapCubeInfo {
}
