package rallemex.dorvefen.olap.entity.scalar;


public class OlapDateEntity {
}
