package rallemex.dorvefen.olap.entity.properties.member;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.util.function.BiFunction;

/**
 * A property every member has (e.g. MEMBER_CAPTION), computed from the member itself.
 */
public class OlapIntrinsicMemberProperty extends OlapMemberProperty {
  private final CdXmlaSchemaType xmlaType;
  private final BiFunction<OlapMemberPropertyEvalContext, OlapMember, OlapScalarEntity> evaluator;

  public OlapIntrinsicMemberProperty(String name, CdXmlaSchemaType xmlaType, BiFunction<OlapMemberPropertyEvalContext, OlapMember, OlapScalarEntity> evaluator) {
    super(name);
    this.xmlaType = xmlaType;
    this.evaluator = evaluator;
  }

  @Override
  public CdXmlaSchemaType getXmlaType() {
    return xmlaType;
  }

  public boolean isCaption() {
    // Identity check: only the shared constant matches, not another instance with the same name.
    return this == OlapIntrinsicMemberProperties.MEMBER_CAPTION;
  }

  public boolean isKey() {
    return this == OlapIntrinsicMemberProperties.KEY;
  }

  @Override
  public OlapScalarEntity eval(OlapMemberPropertyEvalContext context, OlapMember member) {
    // The evaluators defined in OlapIntrinsicMemberProperties give the empty value rather than
    // null.
    return evaluator.apply(context, member);
  }
}
