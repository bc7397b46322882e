/*
 * Collects, once per distinct member of one hierarchy on one result axis, the attributes a tidy
 * table needs: captions, names, key, parent, level data, children counts, formatting, geo
 * properties and requested dimension properties. Members are deduplicated through a map from
 * member to its position in parallel lists, and a per-tuple list maps each axis tuple to that
 * position. Callers register members with getMemberInfoIdx while rows are populated. They may then
 * compute relative depths with setupLevelDepthsR, which must come before freeze because freeze
 * releases the registered members and the lookup map. compact nulls any optional attribute list
 * whose entries are all null.
 */
package rallemex.dorvefen.tidytable;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapNameIdentifiableEntity;
import rallemex.dorvefen.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.entity.result.OlapResAxis;
import rallemex.dorvefen.olap.entity.result.OlapResScopedDimensionProperty;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.jetbrains.annotations.Nullable;

public class MdxTidyTableMembersInfo {
    /**
     * Axis number taken from the axis name; MdxTidyTableMembersColumn checks it against its own
     * axis info.
     */
    private final int axis;
    private final boolean hasNonEmpty;
    private final int hierarchyIdx;
    /**
     * One slot per axis tuple, -1 until that tuple is registered and afterwards the position of
     * its member in the parallel lists.
     */
    private final List<Integer> memberInfoIndices = new ArrayList<Integer>();
    private final List<String> captions = new ArrayList<String>();
    private final List<String> names = new ArrayList<String>();
    private final List<String> uniqueNames = new ArrayList<String>();
    private final List<Integer> childrenCounts = new ArrayList<Integer>();
    private final List<String> levelCaptions = new ArrayList<String>();
    private final List<String> levelNames = new ArrayList<String>();
    private final List<String> levelUniqueNames = new ArrayList<String>();
    private final List<Integer> levelDepths = new ArrayList<Integer>();
    /**
     * Depth of each member below its nearest earlier ancestor in registration order; filled only
     * by setupLevelDepthsR.
     */
    private final List<Integer> levelDepthsR = new ArrayList<Integer>();
    private List<OlapMember> underlying = new ArrayList<OlapMember>();
    /**
     * Deduplication map keyed by the member's equals and hashCode, mapping each member to its
     * position in the parallel lists.
     */
    private Map<OlapMember, Integer> positions = new HashMap<OlapMember, Integer>();
    private List<Object> keys = new ArrayList<Object>();
    private List<String> parentUniqueNames = new ArrayList<String>();
    private List<Boolean> alls = new ArrayList<Boolean>();
    private List<String> formatStrings = new ArrayList<String>();
    private List<String> colors = new ArrayList<String>();
    private List<String> ic3iso2 = new ArrayList<String>();
    private List<Number> ic3lat = new ArrayList<Number>();
    private List<Number> ic3long = new ArrayList<Number>();

    /**
     * Requested properties that apply to this hierarchy, with their names in the same order;
     * dpValues holds one value list per name.
     */
    private List<OlapResScopedDimensionProperty> dpProperties = new ArrayList<OlapResScopedDimensionProperty>();
    private List<String> dpNames = new ArrayList<String>();
    private Map<String,OlapScalarEntityTidyType> dpTypes = new HashMap<String, OlapScalarEntityTidyType>();
    private Map<String,List<Object>> dpValues = new HashMap<String, List<Object>>();

    public MdxTidyTableMembersInfo(OlapResAxis axis, int hierarchyIdx) {
        this.axis = (int) axis.getName().getNumber();
        this.hasNonEmpty = axis.hasNonEmptyKeyword();
        this.hierarchyIdx = hierarchyIdx;
        List<OlapResScopedDimensionProperty> requestedProperties = axis.getRequestedProperties();
        if (!requestedProperties.isEmpty()) {
            // check if any requested property applies on this hierarchy
            OlapTuple aTuple = axis.getAnyTuple();
            // The hierarchy is read from a single tuple and then used to filter every requested
            // property.
            OlapMember member = aTuple.getMember(hierarchyIdx);
            OlapHierarchy hierarchy = member.getHierarchy();

            for (OlapResScopedDimensionProperty requestedProperty : requestedProperties) {
                OlapNameIdentifiableEntity scope = requestedProperty.getScope();
                // A property with no scope applies to every hierarchy, a scoped one only where its
                // scope covers this hierarchy. A repeated name appears twice in dpNames but keeps
                // only one dpValues list, because put replaces the earlier entry.
                if (((scope == null) || scope.isScoping(hierarchy))) {
                    dpProperties.add(requestedProperty);
                    dpNames.add(requestedProperty.getName());
                    dpValues.put(requestedProperty.getName(), new ArrayList<Object>());
                }
            }
        }
        int tupleCount = axis.getTupleCount();
        // Filling with -1 up front lets set(tupleIndex, ...) run in any tuple order; an index
        // outside 0 to tupleCount-1 throws IndexOutOfBoundsException.
        for (int ii = 0; ii < tupleCount; ++ii) {
            memberInfoIndices.add(-1);
        }
    }

    public int getMemberInfoIdx(MdxTidyTableHelper helper, int axisNB, int tupleIndex, OlapMember member) {
        Integer idx = positions.get(member);
        if (idx == null) {
            // A new member gets the current map size as its position, so the third distinct member
            // gets 2, and each list below appends at that same position.
            positions.put(member, idx = positions.size());
            Locale locale = helper.getLocale();
            OlapNameContext context = helper.getContext();
            captions.add(member.getCaption(locale, context));
            names.add(member.getName(context));
            uniqueNames.add(member.getUniqueName(context));
            OlapMemberKey<?> key = member.getKey();
            keys.add(key != null ? key.toTidyTableValue() : null);
            OlapMember parent = member.getParent();
            parentUniqueNames.add(parent != null ? parent.getUniqueName(context) : null);
            // Stores true or null, never false, so compact can drop the list when no member is an
            // all member.
            alls.add(member.isAll() ? true : null);
            {
                OlapCalculatedMemberManager calcMemberManager = helper.getCalcMemberManager();
                OlapMemberFilter filter = helper.getSchemaPermissionsDimensionFilter();
                int childrenCount = member.getChildrenCountForDrilldown(calcMemberManager, filter);
                childrenCounts.add(childrenCount);
            }
            formatStrings.add(helper.memberFormatString(member));
            colors.add(helper.memberColor(member));
            {
                OlapLevel level = member.getLevel();
                levelCaptions.add(level.getCaption(locale, context));
                levelNames.add(level.getName(context));
                levelUniqueNames.add(level.getUniqueName(context));
                levelDepths.add(level.getDepth());
            }
            // Kept only for setupLevelDepthsR and released by freeze.
            underlying.add(member);

            {
                OlapScalarEntity<?> prop = member.getPropertyValue("@Ic3iso2");
                ic3iso2.add(prop != null ? prop.asString() : null);
            }
            {
                OlapScalarEntity<?> prop = member.getPropertyValue("@Ic3Lat");
                ic3lat.add(prop != null ? prop.toLatLongValue() : null);
            }
            {
                OlapScalarEntity<?> prop = member.getPropertyValue("@Ic3Long");
                ic3long.add(prop != null ? prop.toLatLongValue() : null);
            }
            if (!dpProperties.isEmpty()) {
                // Runs only when some requested property applies; the helper fills dpValues and
                // dpTypes for this member.
                helper.memberProperties(dpValues, dpTypes, axisNB, member, dpProperties);
            }
        }
        // Runs for repeat members too, so every tuple records its member's position even when that
        // member was already known.
        memberInfoIndices.set(tupleIndex, idx);
        return idx;
    }

    public int getAxis() {
        return axis;
    }

    public int getHierarchyIdx() {
        return hierarchyIdx;
    }

    public String getCaption(int tupleIdx) {
        Integer infoIdx = memberInfoIndices.get(tupleIdx);
        // Throws IndexOutOfBoundsException for a tuple that was never registered, since its slot
        // still holds -1.
        return captions.get(infoIdx);
    }

    public void setupLevelDepthsR() {
        // Reads underlying, so it must run before freeze, which sets it to null.
        if (underlying.isEmpty()) {
            return;
        }
        // The stack holds the ancestor chain of the most recent member, walked in registration
        // order.
        Stack<OlapMember> parentStack = new Stack<OlapMember>();
        for (OlapMember member : underlying) {
            int level = getLevel(parentStack, member);
            levelDepthsR.add(level);
        }
    }

    private int getLevel(Stack<OlapMember> parentStack, OlapMember member) {
        // Pops until the top is an ancestor of member, then pushes it and returns the number of
        // ancestors left below it. Example: A, its child B, grandchild C, then B's sibling D gives
        // 0, 1, 2, 1. A member with no earlier ancestor empties the stack and gets 0.
        while (!parentStack.isEmpty()) {
            if (parentStack.peek().isAncestor(member)) {
                parentStack.push(member);
                return parentStack.size() - 1;
            } else {
                parentStack.pop();
            }
        }
        parentStack.push(member);
        return 0;
    }

    public void compact() {
        // Each optional list becomes null when every entry is null, so a null list must be read as
        // all values absent.
        if (isPropertyEmpty(keys)) {
            keys = null;
        }
        if (isPropertyEmpty(parentUniqueNames)) {
            parentUniqueNames = null;
        }
        if (isPropertyEmpty(alls)) {
            alls = null;
        }
        if (isPropertyEmpty(formatStrings)) {
            formatStrings = null;
        }
        if (isPropertyEmpty(colors)) {
            colors = null;
        }
        if (isPropertyEmpty(ic3iso2)) {
            ic3iso2 = null;
        }
        if (isPropertyEmpty(ic3lat)) {
            ic3lat = null;
        }
        if (isPropertyEmpty(ic3long)) {
            ic3long = null;
        }
        // dpNames is null only after an earlier compact, and then the value and type maps are
        // cleared too.
        if (dpNames != null) {
            if (dpNames.isEmpty()) {
                dpNames = null;
                dpTypes = null;
                dpValues = null;
            } else
                if (dpValues != null) {
                // Names whose values are all null are removed from dpValues but stay in dpNames,
                // so after compaction a name may have no value list.
                List<String> emptyDpValues = new ArrayList<String>();
                for (String dpName : dpNames) {
                    List<Object> values = dpValues.get(dpName);
                    if (isPropertyEmpty(values)) {
                        emptyDpValues.add(dpName);
                    }
                }
                for (String emptyDpValue : emptyDpValues) {
                    dpValues.remove(emptyDpValue);
                }
                // If no property kept any value, the type and value maps are dropped together.
                if (dpValues.isEmpty()) {
                    dpTypes = null;
                    dpValues = null;
                }
            }
        } else {
            dpTypes = null;
            dpValues = null;
        }
    }

    public void freeze() {
        // Releases what only registration needs; afterwards getMemberInfoIdx and setupLevelDepthsR
        // throw NullPointerException, while getCaption still works.
        underlying = null;
        positions = null;
        dpProperties = null;
    }

    /**
     * A null list and an empty list both count as empty.
     */
    private static boolean isPropertyEmpty(@Nullable List<?> values) {
        if (values != null) {
            for (Object value : values) {
                if (value != null) {
                    return false;
                }
            }
        }
        return true;
    }
}
