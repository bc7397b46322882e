package rallemex.dorvefen.olap.entity.scalar;

import rallemex.dorvefen.olap.entity.OlapEntityVarType;

/**
 * Non scalar entities that are neither cube entities nor members/tuples/sets (e.g. function options).
 */
public abstract class OlapOtherNonScalarAbstractEntity extends OlapNonScalarAbstractEntity {
  private static final long serialVersionUID = 1L;

  /**
   * Every such entity reports OTHER, while sets report SET.
   */
  @Override
  public OlapEntityVarType getVarType() {
    return OlapEntityVarType.OTHER;
  }
}
