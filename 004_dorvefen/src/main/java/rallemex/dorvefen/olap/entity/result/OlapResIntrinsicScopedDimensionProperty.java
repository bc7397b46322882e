package rallemex.dorvefen.olap.entity.result;

import rallemex.dorvefen.olap.entity.OlapNameIdentifiableEntity;
import rallemex.dorvefen.olap.entity.properties.member.OlapIntrinsicMemberProperty;

import org.jetbrains.annotations.Nullable;

/**
 * An intrinsic property (e.g. MEMBER_CAPTION) requested on an axis.
 */
public class OlapResIntrinsicScopedDimensionProperty extends OlapResScopedDimensionProperty {
  /**
   * Narrows the property to an intrinsic one; isCaption and isKey of the base class can be true
   * only for such properties.
   */
  public OlapResIntrinsicScopedDimensionProperty(OlapIntrinsicMemberProperty property, @Nullable OlapNameIdentifiableEntity scope) {
    super(property, scope);
  }
}
