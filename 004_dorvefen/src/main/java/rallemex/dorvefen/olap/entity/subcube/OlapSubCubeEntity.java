package rallemex.dorvefen.olap.entity.subcube;

import rallemex.common.collection.CdActionEx;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.member.OlapCategoryMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapOtherNonScalarAbstractEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A sub-cube: the union of the cells of its sets (e.g. for a sub-select or a category member).
 */
public class OlapSubCubeEntity extends OlapOtherNonScalarAbstractEntity {
  private static final long serialVersionUID = 1L;

  /**
   * The constructor's list is stored and returned by getSets without a copy. Its order gives the
   * index passed to forEachSet and the order in toMdxString.
   */
  private final List<OlapTupleSet<?>> sets;

  public OlapSubCubeEntity(List<OlapTupleSet<?>> sets) {
    this.sets = sets;
  }

  public List<OlapTupleSet<?>> getSets() {
    return sets;
  }

  /**
   * Calls the action on each set until it returns false; false when stopped.
   */
  public boolean forEachSet(CdActionEx<OlapTupleSet<?>> action) {
    // The action receives each set's position in the list along with the set. An empty list never
    // calls it and returns true.
    for (int idx = 0; idx < sets.size(); idx++) {
      if (!action.apply(idx, sets.get(idx))) {
        return false;
      }
    }
    return true;
  }

  /**
   * The entities defining the sub-cube for the category member.
   */
  public List<OlapNonScalarEntity> getEntities(OlapCategoryMember categoryMember) {
    // The category member is not read here. Each call returns a new list, so callers can change it
    // without touching the sets.
    return new ArrayList<>(sets);
  }

  @Override
  public String getFriendlyTypeName() {
    return "sub-cube";
  }

  @Override
  public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) {
    // Example: two sets give "SubCube(s1, s2)" and no set gives "SubCube()". truncate and maxSize
    // are passed to each set and are not applied to the whole string.
    StringBuilder sb = new StringBuilder("SubCube(");
    for (int idx = 0; idx < sets.size(); idx++) {
      if (idx > 0) {
        sb.append(", ");
      }
      sb.append(sets.get(idx).toMdxString(nameContext, truncate, maxSize));
    }
    return sb.append(')').toString();
  }

  @Override
  public String toString() {
    return "sub-cube(" + sets.size() + ")";
  }
}
