/*
 * Lists the hierarchies found on one axis, one entry per member position of a single tuple. For a
 * regular axis, the hierarchies are read from any tuple of the result axis, and each entry also
 * gets the axis's requested properties. The slicer form reads the hierarchies from the given tuple
 * and passes no requested properties.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.result.OlapResAxis;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.xmla.model.mddataset.IXmlaAxisInfo;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaAxisInfo implements IXmlaAxisInfo {

    private final List<XmlaHierarchyInfo> hierarchyInfos = new ArrayList<XmlaHierarchyInfo>();
    
    private final String axisName;

    public XmlaAxisInfo(OlapNameContext nameContext, OlapResAxis axis) {
        this.axisName = axis.getName().getXmlaName();

        // Hierarchies are read from this one tuple only. If the axis returns no tuple, the list
        // stays empty.
        OlapTuple anyTuple = axis.getAnyTuple();

        if (anyTuple != null) {
            for (int i = 0; i < anyTuple.getMemberCount(); i++) {
                OlapMember member = anyTuple.getMember(i);
                this.hierarchyInfos.add(new XmlaHierarchyInfo(nameContext,
                                                              axis.getRequestedProperties(),
                                                              member.getHierarchy()));
            }
        }
    }

    public XmlaAxisInfo(OlapNameContext nameContext, @Nullable OlapTuple tuple) {
        this.axisName = "SlicerAxis";

        // The null check in the loop condition makes a null tuple yield an empty list instead of
        // failing.
        for (int idx = 0; tuple != null && idx < tuple.getMemberCount(); idx++) {
            OlapMember member = tuple.getMember(idx);
            this.hierarchyInfos.add(new XmlaHierarchyInfo(nameContext, member.getHierarchy()));
        }
    }

    public List<XmlaHierarchyInfo> getHierarchyInfo() {
        return hierarchyInfos;
    }

    /**
     * True when there is no tuple to read, or when the tuple has no members.
     */
    public boolean isEmpty() {
        return hierarchyInfos.isEmpty();
    }

    public String getName() {
        return axisName;
    }
}
