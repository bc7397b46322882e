package rallemex.dorvefen.olap.entity.properties.member;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

/**
 * A member property defined in the schema for the members of a level (column of the dimension
 * table); an attribute property is also an attribute hierarchy.
 */
public class OlapUserDefinedMemberProperty extends OlapMemberProperty {
  private final OlapLevel level;
  private final OlapBuilderInputType inputType;
  /**
   * Set for an attribute property, which is also an attribute hierarchy.
   */
  private final boolean attribute;

  public OlapUserDefinedMemberProperty(OlapLevel level, String name, OlapBuilderInputType inputType, boolean attribute) {
    super(name);
    this.level = level;
    this.inputType = inputType;
    this.attribute = attribute;
  }

  public OlapLevel getLevel() {
    return level;
  }

  public OlapBuilderInputType getInputType() {
    return inputType;
  }

  public boolean isAttribute() {
    return attribute;
  }

  @Override
  public boolean isUserDefined() {
    return true;
  }

  @Override
  public CdXmlaSchemaType getXmlaType() {
    // Narrow types are widened: SHORT reports I4 and FLOAT reports R8. DATE and DATETIME both
    // report DBTYPE_DATE. Any other input type reports VARIANT.
    switch (inputType) {
      case STRING:
      case UPPERCASE_STRING:
        return CdXmlaSchemaType.DBTYPE_WSTR;
      case INTEGER:
      case SHORT:
        return CdXmlaSchemaType.DBTYPE_I4;
      case LONG:
        return CdXmlaSchemaType.DBTYPE_I8;
      case FLOAT:
      case DOUBLE:
        return CdXmlaSchemaType.DBTYPE_R8;
      case BOOLEAN:
        return CdXmlaSchemaType.DBTYPE_BOOL;
      case DATE:
      case DATETIME:
        return CdXmlaSchemaType.DBTYPE_DATE;
      default:
        return CdXmlaSchemaType.DBTYPE_VARIANT;
    }
  }

  @Override
  public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
    // The value is read through the schema permissions filter of the context, which may be null.
    return member.getPropertyValue(context.getSchemaPermissionsFilter(), this);
  }
}
