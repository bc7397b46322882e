package rallemex.dorvefen.olap.entity.subcube;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.member.OlapAbstractCategoryMember;
import rallemex.dorvefen.olap.entity.member.OlapCategoryMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The 'others' sub-cube of a category: what is not in the other categories of the same parent;
 * it is defined by the entities of those sibling categories.
 */
public class OlapSubCubeOthersEntity extends OlapSubCubeEntity {
  private static final long serialVersionUID = 1L;

  public OlapSubCubeOthersEntity() {
    // This entity has no sets of its own, so getSets is empty and toMdxString gives "SubCube()".
    // Its content comes only from getEntities.
    super(Collections.emptyList());
  }

  @Override
  public List<OlapNonScalarEntity> getEntities(OlapCategoryMember categoryMember) {
    List<OlapNonScalarEntity> entities = new ArrayList<>();
    OlapMember parent = categoryMember.getParent();
    // A category without a parent has no siblings, so the result is empty.
    if (parent == null) {
      return entities;
    }
    for (OlapMember sibling : parent.getChildren()) {
      // Skips the member itself, members that are not categories, and every 'others' category.
      if (sibling == categoryMember || !(sibling instanceof OlapAbstractCategoryMember category) || category.isOtherCategory()) {
        continue;
      }
      // A sibling with a sub-cube adds that sub-cube's entities. Otherwise a new iteration of its
      // tuples becomes one set. A sibling with neither adds nothing.
      OlapSubCubeEntity subCube = category.getSubCube();
      if (subCube != null) {
        entities.addAll(subCube.getEntities(categoryMember));
      } else {
        OlapIterator<? extends OlapTuple> tuples = category.getTupleIterator();
        if (tuples != null) {
          entities.add(OlapSetFactory.instance(tuples.newInstance()));
        }
      }
    }
    return entities;
  }

  @Override
  public String getFriendlyTypeName() {
    return "others sub-cube";
  }
}
