package rallemex.dorvefen.olap.entity.cmember;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapUserMeasureMember;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the calculated members (and the user defined measures) declared in a scope, in their
 * declaration order.
 */
public class OlapCalculatedMemberManager implements IOlapCalculatedMembers {
  /**
   * Copy-on-write lists give each iteration a snapshot, so adding or removing members meanwhile
   * never breaks a running loop, at the cost of copying the array on every write.
   */
  protected final List<OlapCalculatedMember> calcMembers = new CopyOnWriteArrayList<>();
  protected final List<OlapUserMeasureMember> userMeasures = new CopyOnWriteArrayList<>();

  /**
   * Adds the member (replacing the one with the same unique name) and sets its position among the
   * calculated members of its anchor.
   */
  public void addCalculatedMember(OlapCalculatedMember member) {
    OlapNameContext nameContext = OlapNameContext.DEFAULT_VALUES;
    String uniqueName = member.getUniqueName(nameContext);
    // Removal comes before the position is counted, so a replaced member does not count as its own
    // sibling.
    calcMembers.removeIf(m -> OlapCaseInsensitiveName.equals(uniqueName, m.getUniqueName(nameContext)));
    // A position that is already set is kept.
    if (!member.hasPositionInAnchor()) {
      OlapMember anchor = member.getParent();
      // The position follows the regular children of the anchor (the root members when there is no
      // parent) and the calculated siblings declared before it. For example, 4 children and 2
      // earlier siblings give position 6.
      int position = anchor == null ? member.getHierarchy().getChildrenCount() : anchor.getChildrenCount();
      for (OlapCalculatedMember other : calcMembers) {
        // Siblings are matched by the same parent and hierarchy instances.
        if (other.getParent() == anchor && other.getHierarchy() == member.getHierarchy()) {
          position++;
        }
      }
      member.setPositionInAnchor(position);
    }
    calcMembers.add(member);
  }

  @Override
  @Nullable
  public OlapMember lookupCalculatedMember(OlapNameContext nameContext, OlapEntityIdentifier identifier) {
    return lookup(calcMembers, nameContext, identifier);
  }

  @Nullable
  public OlapUserMeasureMember lookupUserMeasure(OlapNameContext nameContext, OlapEntityIdentifier identifier) {
    return lookup(userMeasures, nameContext, identifier);
  }

  /**
   * The user measures accepted by the filter (all of them when null).
   */
  public List<OlapUserMeasureMember> lookupUserMeasures(@Nullable OlapMemberFilter filter) {
    List<OlapUserMeasureMember> measures = new ArrayList<>();
    for (OlapUserMeasureMember measure : userMeasures) {
      if (filter == null || filter.isAccepting(measure)) {
        measures.add(measure);
      }
    }
    return measures;
  }

  /**
   * A single part identifier matches the name of the member, a qualified one its unique name
   * (both ignoring case).
   */
  @Nullable
  protected static <M extends OlapMember> M lookup(List<M> members, OlapNameContext nameContext, OlapEntityIdentifier identifier) {
    // Non-null only for a single-part identifier; then the short name is compared, otherwise the
    // full MDX form is compared against the unique name.
    String name = identifier.asSingleRegularName();
    String mdx = identifier.asMdxString();
    // The first match in declaration order wins.
    for (M member : members) {
      if (name != null ? OlapCaseInsensitiveName.equals(name, member.getName(nameContext)) : OlapCaseInsensitiveName.equals(mdx, member.getUniqueName(nameContext))) {
        return member;
      }
    }
    return null;
  }

  @Override
  public List<OlapMember> getCalculatedMembers() {
    // This is a copy, so the caller can change it without touching the manager.
    return new ArrayList<>(calcMembers);
  }

  @Override
  public List<OlapMember> getVisibleCalculatedMembers(@Nullable OlapMemberFilter filter) {
    List<OlapMember> members = new ArrayList<>();
    for (OlapCalculatedMember member : calcMembers) {
      // Hidden members are left out even when the filter is null.
      if (member.isVisible() && (filter == null || filter.isAccepting(member))) {
        members.add(member);
      }
    }
    return members;
  }

  /**
   * The calculated members anchored under the member.
   */
  public List<OlapCalculatedMember> getCalculatedChildren(OlapMember parent) {
    List<OlapCalculatedMember> children = new ArrayList<>();
    for (OlapCalculatedMember member : calcMembers) {
      // Parents are compared by identity, across all hierarchies.
      if (member.getParent() == parent) {
        children.add(member);
      }
    }
    return children;
  }

  /**
   * Resets the (cached) state of the members of the category hierarchies.
   */
  public void resetCategoryMembers() {
    for (OlapCalculatedMember member : calcMembers) {
      if (member.getHierarchy().isCategory()) {
        member.resetCategory();
      }
    }
  }

  /**
   * Removes the calculated members of the hierarchy; true when at least one was removed.
   */
  public boolean deleteAllCategoryCalculatedMembers(OlapHierarchy hierarchy) {
    return calcMembers.removeIf(member -> member.getHierarchy() == hierarchy);
  }
}
