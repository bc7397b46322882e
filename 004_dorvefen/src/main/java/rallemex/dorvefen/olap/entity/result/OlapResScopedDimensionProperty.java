package rallemex.dorvefen.olap.entity.result;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapNameIdentifiableEntity;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.properties.member.OlapIntrinsicMemberProperty;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberProperty;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import org.jetbrains.annotations.Nullable;

/**
 * A member property requested on an axis (DIMENSION PROPERTIES), possibly scoped to a dimension,
 * hierarchy or level.
 */
public class OlapResScopedDimensionProperty {
  private final OlapMemberProperty property;
  @Nullable
  private final OlapNameIdentifiableEntity scope;

  public OlapResScopedDimensionProperty(OlapMemberProperty property, @Nullable OlapNameIdentifiableEntity scope) {
    this.property = property;
    this.scope = scope;
  }

  public OlapMemberProperty getProperty() {
    return property;
  }

  public String getName() {
    return property.getName();
  }

  /**
   * Null when the property applies to the members of every hierarchy.
   */
  @Nullable
  public OlapNameIdentifiableEntity getScope() {
    return scope;
  }

  @Nullable
  public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
    // The scope is not checked here; callers decide which members the property is evaluated for.
    return property.eval(context, member);
  }

  public CdXmlaSchemaType getXmlaType() {
    return property.getXmlaType();
  }

  public boolean isCaption() {
    // Any property that is not intrinsic answers false.
    return property instanceof OlapIntrinsicMemberProperty intrinsic && intrinsic.isCaption();
  }

  public boolean isKey() {
    return property instanceof OlapIntrinsicMemberProperty intrinsic && intrinsic.isKey();
  }

  public boolean isUserDefined() {
    return property.isUserDefined();
  }

  /**
   * The name context is not used; the name is the bare property name whatever the scope.
   */
  public String getXmlaName(OlapNameContext nameContext) {
    return property.getName();
  }

  /**
   * e.g. [Geography].[Geography].[City].[Population]
   */
  public String getXmlaScopedUniqueName(OlapNameContext nameContext) {
    // Without a scope the bare name is returned unbracketed, e.g. Population; with one, the scope
    // unique name plus the bracketed name.
    return scope == null ? property.getName() : scope.getUniqueName(nameContext) + ".[" + property.getName() + "]";
  }

  @Override
  public boolean equals(Object o) {
    // The same property scoped differently is a different request; two null scopes are equal.
    return o instanceof OlapResScopedDimensionProperty other && property.equals(other.property) && java.util.Objects.equals(scope, other.scope);
  }

  @Override
  public int hashCode() {
    // Must stay consistent with equals; a null scope counts as 0, e.g. property hash 5 with no
    // scope gives 155.
    return property.hashCode() * 31 + (scope == null ? 0 : scope.hashCode());
  }

  @Override
  public String toString() {
    return getName();
  }
}
