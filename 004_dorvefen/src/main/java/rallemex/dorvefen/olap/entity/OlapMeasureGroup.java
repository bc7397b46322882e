package rallemex.dorvefen.olap.entity;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.scalar.OlapOtherNonScalarAbstractEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A measure group of a cube as an MDX entity ([Cube].[MeasureGroup]), e.g. in perspectives.
 */
public class OlapMeasureGroup extends OlapOtherNonScalarAbstractEntity {
  private static final long serialVersionUID = 1L;

  /**
   * Because this field is transient, the cube is not written when the group is serialized, but the
   * name is.
   */
  private final transient OlapCube cube;
  private final String name;

  public OlapMeasureGroup(OlapCube cube, String name) {
    this.cube = cube;
    this.name = name;
  }

  public OlapCube getCube() {
    return cube;
  }

  public String getName() {
    return name;
  }

  /**
   * The measures of the group.
   */
  public List<OlapMeasureMember> getMeasures() {
    // A fresh list is built on each call, in the order of the measures dimension, and is empty
    // when no measure names this group.
    List<OlapMeasureMember> measures = new ArrayList<>();
    for (OlapMeasureMember measure : cube.getMeasuresDimension().getMeasureMembers(null)) {
      // Group names compare case-sensitively, as in equals.
      if (name.equals(measure.getMeasureGroupName())) {
        measures.add(measure);
      }
    }
    return measures;
  }

  @Override
  public String getFriendlyTypeName() {
    return "measure group";
  }

  @Override
  public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) {
    return "[" + CdMdxUtils.escape(cube.getNameX()) + "].[" + CdMdxUtils.escape(name) + "]";
  }

  @Override
  public boolean equals(Object o) {
    // Equal means the same cube instance and the same name, case-sensitively; hashCode mixes the
    // cube identity hash with the name to match.
    return this == o || (o instanceof OlapMeasureGroup other && cube == other.cube && name.equals(other.name));
  }

  @Override
  public int hashCode() {
    return Objects.hash(System.identityHashCode(cube), name);
  }

  @Override
  public String toString() {
    return cube.getNameX() + "." + name;
  }
}
