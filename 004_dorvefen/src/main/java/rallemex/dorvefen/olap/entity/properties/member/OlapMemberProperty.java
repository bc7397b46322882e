package rallemex.dorvefen.olap.entity.properties.member;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import org.jetbrains.annotations.Nullable;

/**
 * A member property: intrinsic (MEMBER_CAPTION, ...) or defined in the schema for a level.
 */
public abstract class OlapMemberProperty {
  private final String name;

  protected OlapMemberProperty(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * The XMLA type reported for the values of this property.
   */
  public abstract CdXmlaSchemaType getXmlaType();

  /**
   * True only for the properties defined in the schema, which override this.
   */
  public boolean isUserDefined() {
    return false;
  }

  /**
   * The value for the member; null when the member has no such property.
   */
  @Nullable
  public abstract OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member);

  @Override
  public String toString() {
    return name;
  }
}
