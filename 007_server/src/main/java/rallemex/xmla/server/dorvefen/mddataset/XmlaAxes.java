/*
 * Builds the list of axes for a multidimensional result. There is one axis per result axis, in the
 * order the result returns them, and then one slicer axis at the end when a slicer tuple can be
 * derived. Regular axes are filtered with the execution context's schema permission filter. The
 * slicer axis instead gets member property values evaluated here, using the locale, the name
 * context, the dimension permissions and the cube name. The slicer tuple comes from
 * XmlaAxesInfo.getSlicerTuple, the same method the axis metadata uses.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.dorvefen.olap.entity.result.OlapResAxis;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.xmla.model.mddataset.IXmlaAxes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class XmlaAxes implements IXmlaAxes {

    private final List<XmlaAxis> axes = new ArrayList<XmlaAxis>();

    public XmlaAxes(Locale locale, OlapNameContext nameContext, OlapResSelectStatementDataSet result) {
        OlapResAxis axes[] = result.getAxes();
        OlapMdxStatementExecutionContext execContext = result.getContext();

        // A null axes array yields no regular axes, but the slicer axis can still be added below.
        if (axes != null) {
            for (OlapResAxis axis : axes) {
                this.axes.add(new XmlaAxis(nameContext, execContext.getSchemaPermissionsDimensionFilter(), axis));
            }
        }

        // If slicer axe is present in result set
        OlapTuple stuple = XmlaAxesInfo.getSlicerTuple(execContext,
                                                       result.getSlicer(),
                                                       result.getDefaultMembers());
        
        // A null tuple means there is neither a usable slicer nor any default member, so no slicer
        // axis is appended.
        if (stuple != null) {
            IOlapDimensionsPermission permissions = execContext.getDimensionsPermissions();
            OlapMemberPropertyEvalContext context = new OlapMemberPropertyEvalContext(locale,
                                                                                      nameContext,
                                                                                      permissions,
                                                                                      result.getCubeName());

            // Values are keyed by member. If a member occurs twice in the tuple, its entry is
            // simply replaced by the later evaluation.
            Map<OlapMember, OlapMemberPropertyValues> values = new HashMap<OlapMember, OlapMemberPropertyValues>();

            for (int idx = 0; idx < stuple.getMemberCount(); idx++) {
                OlapMember member = stuple.getMember(idx);
                values.put(member, OlapMemberPropertyValues.evaluate(context, null, member));
            }
            // Unlike the regular axes, the slicer's filter comes from the property evaluation
            // context built from the dimension permissions, not from the execution context.
            this.axes.add(new XmlaAxis(nameContext, context.getSchemaPermissionsFilter(), stuple, values));
        }
    }

    /**
     * Returns the live list, not a copy. When a slicer exists it is always the last element.
     */
    public List<XmlaAxis> getAxes() {
        return axes;
    }
}
