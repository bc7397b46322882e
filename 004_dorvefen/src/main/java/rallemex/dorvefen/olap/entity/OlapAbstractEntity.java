package rallemex.dorvefen.olap.entity;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import java.io.Serializable;

/**
 * Base of all entities: each conversion is refused unless a subclass declares it applicable.
 */
public abstract class OlapAbstractEntity implements OlapEntity, Serializable {
  private static final long serialVersionUID = 1L;

  @Override
  public OlapEntityVarType getVarType() {
    return OlapEntityVarType.OBJECT;
  }

  @Override
  public OlapEntityVarType getValType() {
    // Defaults to the var type; override it only when the held value's type differs.
    return getVarType();
  }

  @Override
  public boolean isMdxNull() {
    return false;
  }

  @Override
  public Class getUnderlyingJavaNativeValueType() {
    return getClass();
  }

  @Override
  public boolean isConvertibleToJavaNativeValueType(Class targetType) {
    // True when the target is this class or one of its supertypes, matching the instance test of
    // asJavaNativeValue.
    return targetType.isAssignableFrom(getClass());
  }

  @Override
  public Object asJavaNativeValue(Class<?> expectedClazz) {
    // Returns null rather than throwing when the entity is not of the expected class.
    return expectedClazz.isInstance(this) ? this : null;
  }

  @Override
  public OlapTupleSet<? extends OlapTuple> toSet(IOlapPrepareContext prepareContext) {
    // Each conversion is paired with an isXApplicable predicate that returns false here, so a
    // subclass enabling one overrides both.
    throw notApplicable("set");
  }

  @Override
  public boolean isToSetApplicable(IOlapPrepareContext context) {
    return false;
  }

  @Override
  public OlapTuple toTuple(IOlapPrepareContext prepareContext) {
    throw notApplicable("tuple");
  }

  @Override
  public boolean isToTupleApplicable(IOlapPrepareContext context) {
    return false;
  }

  @Override
  public OlapMember toNullableMember(IOlapPrepareContext prepareContext) {
    throw notApplicable("member");
  }

  @Override
  public boolean isToMemberApplicable(IOlapPrepareContext context) {
    return false;
  }

  @Override
  public OlapScalarEntity toValue(GFContext context, GFTupleEvaluator gfTupleEvaluator) {
    throw notApplicable("value");
  }

  @Override
  public boolean isToValueApplicable(GFContext context, GFTupleEvaluator gfTupleEvaluator) {
    return false;
  }

  @Override
  public OlapEntity asConstant() {
    // An entity is its own constant form unless a subclass says otherwise.
    return this;
  }

  @Override
  public String toStringForDebuggerAsValue() {
    return toStringForDebugger();
  }

  @Override
  public String asString() {
    return toString();
  }

  /**
   * Returns the exception instead of throwing it, so callers write throw notApplicable(...) and
   * the compiler sees the branch end.
   */
  protected CdProgrammingException notApplicable(String target) {
    return new CdProgrammingException("cannot convert " + getFriendlyTypeName() + " to " + target);
  }
}
