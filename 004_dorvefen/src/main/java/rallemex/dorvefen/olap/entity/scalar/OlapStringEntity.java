package rallemex.dorvefen.olap.entity.scalar;


public class OlapStringEntity extends OlapAbstractStringEntity<OlapStringEntity> {
}
