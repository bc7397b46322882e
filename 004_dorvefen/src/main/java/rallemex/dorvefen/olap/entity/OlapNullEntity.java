package rallemex.dorvefen.olap.entity;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

/**
 * The MDX null of the non scalar entities (e.g. a member that does not exist): an empty set, a
 * null member and an empty value.
 */
public class OlapNullEntity extends OlapNonScalarAbstractEntity {
  private static final long serialVersionUID = 1L;

  /**
   * This is the single shared instance; the private constructor and readResolve keep it the only
   * one, even after deserialization.
   */
  public static final OlapNullEntity INSTANCE = new OlapNullEntity();

  private OlapNullEntity() {
  }

  @Override
  public OlapEntityVarType getVarType() {
    return OlapEntityVarType.NULL;
  }

  @Override
  public boolean isMdxNull() {
    return true;
  }

  @Override
  protected OlapTupleSet<?> toSet_(IOlapPrepareContext context) {
    // As a set, null is empty, so set functions over a missing member see no tuples.
    return OlapSetFactory.empty();
  }

  @Override
  public boolean isToSetApplicable(IOlapPrepareContext context) {
    return true;
  }

  @Override
  public OlapMember toNullableMember(IOlapPrepareContext context) {
    // As a member it is a plain Java null, which callers of toNullableMember must accept.
    return null;
  }

  @Override
  public boolean isToMemberApplicable(IOlapPrepareContext context) {
    return true;
  }

  @Override
  public OlapScalarEntity toValue(GFContext context, GFTupleEvaluator evaluator) {
    // As a value it becomes the empty scalar, not an error.
    return OlapEmptyEntity.INSTANCE;
  }

  @Override
  public boolean isToValueApplicable(GFContext context, GFTupleEvaluator evaluator) {
    return true;
  }

  @Override
  public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) {
    return "NULL";
  }

  @Override
  public String getFriendlyTypeName() {
    return "null";
  }

  @Override
  public String toString() {
    return "NULL";
  }

  /**
   * Java serialization calls this to swap the read copy for INSTANCE, so identity comparisons with
   * it still hold.
   */
  private Object readResolve() {
    return INSTANCE;
  }
}
