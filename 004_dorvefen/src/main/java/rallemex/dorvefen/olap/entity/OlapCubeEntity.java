package rallemex.dorvefen.olap.entity;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.scalar.OlapOtherNonScalarAbstractEntity;

/**
 * A cube as an MDX entity ([Cube]), e.g. in perspectives.
 */
public class OlapCubeEntity extends OlapOtherNonScalarAbstractEntity {
  private static final long serialVersionUID = 1L;

  /**
   * Because this field is transient, the cube is not written when the entity is serialized.
   */
  private final transient OlapCube cube;

  public OlapCubeEntity(OlapCube cube) {
    this.cube = cube;
  }

  public OlapCube getCube() {
    return cube;
  }

  @Override
  public String getFriendlyTypeName() {
    return "cube";
  }

  @Override
  public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) {
    return "[" + CdMdxUtils.escape(cube.getNameX()) + "]";
  }

  @Override
  public boolean equals(Object o) {
    // Equality is cube identity, not name, and hashCode uses the identity hash to stay consistent
    // with it.
    return this == o || (o instanceof OlapCubeEntity other && cube == other.cube);
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(cube);
  }

  @Override
  public String toString() {
    return cube.getNameX();
  }
}
