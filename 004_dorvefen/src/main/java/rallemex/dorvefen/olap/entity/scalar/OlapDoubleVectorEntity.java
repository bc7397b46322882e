package rallemex.dorvefen.olap.entity.scalar;


public class OlapDoubleVectorEntity {
}
