package rallemex.dorvefen.olap.entity.result;


public class OlapResCellData {
}
