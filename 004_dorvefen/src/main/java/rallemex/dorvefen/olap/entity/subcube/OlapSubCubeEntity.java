package rallemex.dorvefen.olap.entity.subcube;


public class OlapSubCubeEntity {
}
