package rallemex.dorvefen.olap.entity.scalar;

import rallemex.common.olap.OlapEntityType;
import rallemex.dorvefen.olap.entity.OlapAbstractEntity;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

public abstract class OlapNonScalarAbstractEntity extends OlapAbstractEntity implements OlapNonScalarEntity {
  private static final long serialVersionUID = 1L;

  @Override
  public final OlapTupleSet<? extends OlapTuple> toSet(IOlapPrepareContext context) {
    // This method is final. Subclasses opt in by overriding both isToSetApplicable and toSet_, and
    // the check runs before toSet_.
    if (!isToSetApplicable(context)) {
      throw notApplicable("set");
    }
    return (OlapTupleSet<? extends OlapTuple>) toSet_(context);
  }

  /**
   * Fails the same way as the applicability check if a subclass reports itself applicable without
   * overriding this.
   */
  protected OlapTupleSet<?> toSet_(IOlapPrepareContext context) {
    throw notApplicable("set");
  }

  /**
   * True for the entities standing for an 'All' member (hierarchy, dimension ...) when used as a
   * member.
   */
  public boolean isAllMember() {
    return false;
  }

  /**
   * No non-scalar entity scopes anything unless a subclass overrides these.
   */
  @Override
  public boolean isScoping(OlapMember member) {
    return false;
  }

  @Override
  public boolean isScoping(OlapHierarchy hierarchy) {
    return false;
  }

  @Override
  public OlapEntityType getEntityType() {
    return OlapEntityType.OTHER;
  }

  @Override
  public String toStringForDebugger() {
    return toString();
  }
}
