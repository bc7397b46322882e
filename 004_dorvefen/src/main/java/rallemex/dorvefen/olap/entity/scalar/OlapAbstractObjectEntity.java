package rallemex.dorvefen.olap.entity.scalar;


public abstract class OlapAbstractObjectEntity extends OlapAbstractScalarEntity {
}
