package rallemex.dorvefen.olap.entity.result.model;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.dorvefen.olap.entity.result.OlapResAxisName;
import rallemex.dorvefen.olap.entity.result.OlapResScopedDimensionProperty;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * One axis of a result: its tuples, the requested member properties and their values per member.
 */
public interface IResAxis {
  OlapResAxisName getName();

  List<OlapResScopedDimensionProperty> getRequestedProperties();

  Map<OlapMember, OlapMemberPropertyValues> getPropertyValues();

  /**
   * Null when the axis has no tuple.
   */
  @Nullable
  IResTuple getAnyTuple();

  int getTupleCount();

  List<? extends IResTuple> getTuples();

  /**
   * A member of an axis with its depth relative to the shallowest member of its hierarchy on the
   * axis.
   */
  interface MemberAccessor {
    IResMember getMember();

    /**
     * 0 for the shallowest member, e.g. a member two levels below it gives 2.
     */
    int getRelativeDepth();
  }
}
