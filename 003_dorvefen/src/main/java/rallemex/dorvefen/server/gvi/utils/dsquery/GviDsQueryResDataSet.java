/*
 * Assembles caller-built axes and cell data into a statement data set of kind "query". Locale,
 * name context and permissions come from the request context; calculated members, the schema name
 * and the hierarchy naming style come from the schema. Most flags are fixed to false, and there is
 * no slicer, colour or drilldown restriction. The main work is createGviQueryMetaInformation. It
 * walks the axes in order, collects the hierarchies of the first tuple on each of the first three
 * axes, and packs them with the schema name and naming style into GVI query meta information.
 */
package rallemex.dorvefen.server.gvi.utils.dsquery;

import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderHierarchyUniqueNameStyle;
import rallemex.dorvefen.mdx.gvi.GviMdxQueryMetaInformation;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectQueryInfo;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.entity.result.model.IMember;
import rallemex.dorvefen.olap.entity.result.model.IResAxis;
import rallemex.dorvefen.olap.entity.result.model.IResCellData;
import rallemex.dorvefen.olap.entity.result.model.IResStatementDataSet;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class GviDsQueryResDataSet implements IResStatementDataSet {
    private final OlapEngineRequestContext requestContext;
    private final OlapSchema schema;
    /**
     * Axis order matters: positions 0, 1 and 2 feed the three hierarchy lists of the meta
     * information, and the array length sets the axis count in getQueryInfo.
     */
    private final IResAxis[] axes;
    private final IResCellData cells;

    public GviDsQueryResDataSet(
        OlapEngineRequestContext requestContext,
        OlapSchema schema,
        IResAxis[] axes,
        IResCellData cells
    ) {
        this.requestContext = requestContext;
        this.schema = schema;
        this.axes = axes;
        this.cells = cells;
    }

    @Override
    public String getKind() {
        return "query";
    }

    @Override
    public boolean isReportingMF() {
        return false;
    }

    public boolean isInR() {
        return false;
    }

    @Nullable
    @Override
    public OlapMemberFilter getSchemaPermissionsDimensionFilter() {
        // Permissions are looked up on every call for this data set's schema. Dimension
        // permissions are requested with a null argument, and their member filter is returned as
        // is.
        IOlapSchemaPermission schemaPermissions = this.requestContext.getSchemaPermissions(this.schema);
        IOlapDimensionsPermission dimensionPermissions = schemaPermissions.getDimensionsPermissions(null);
        return dimensionPermissions.getMemberFilter();
    }

    @Override
    public OlapCalculatedMemberManager getCalcMemberManager() {
        return this.schema.getCalcMemberManager();
    }

    @Override
    public OlapNameContext getNameContext() {
        return this.requestContext.getNameContext();
    }

    @Override
    public Locale getLocale() {
        return this.requestContext.getLocale();
    }

    @Override
    public boolean isDrilldownDisabled() {
        return false;
    }

    @Override
    public MdxSelectQueryInfo getQueryInfo() {
        // A new query info is built on every call, sized only by the number of axes.
        return new MdxSelectQueryInfo(this.axes.length);
    }

    @Override
    public GviMdxQueryMetaInformation createGviQueryMetaInformation(
        @Nullable OlapResultStoreInformation info
    ) {
        OlapNameContext nameContext = getNameContext();
        String connectionName = this.schema.getName();

        // The catalog name is passed as an empty string.
        String catalogName = "";
        List<String> axis0hierarchies = new ArrayList<>();
        List<String> axis1hierarchies = new ArrayList<>();
        List<String> axis2hierarchies = new ArrayList<>();
        Long spTag = null; // the data timestamp (none)

        // Routes each axis to its hierarchy list by position. Axes past index 2 are still counted,
        // but their hierarchies are not collected: with 4 axes, only the lists for axes 0 to 2 are
        // filled.
        int axisNb = 0;
        for (IResAxis axis : getAxes()) {
            if (axisNb == 0) {
                // Only the first tuple of the axis is inspected, and getAnyTuple gives null for an
                // axis with no tuples.
                IResStatementDataSet.extractHierarchies(nameContext, axis0hierarchies, axis.getAnyTuple());

            } else if (axisNb == 1) {
                IResStatementDataSet.extractHierarchies(nameContext, axis1hierarchies, axis.getAnyTuple());

            } else if (axisNb == 2) {
                IResStatementDataSet.extractHierarchies(nameContext, axis2hierarchies, axis.getAnyTuple());
            }

            axisNb++;
        }

        // The unique-name style comes from the schema's definition factory and is passed on by its
        // enum name.
        OlapBuilderHierarchyUniqueNameStyle hierarchyUniqueNameStyle = this.schema
            .getDefinitionFactory()
            .getHierarchyUniqueNameStyle();

        // The hierarchy lists go in axis order. The remaining flags and the two extra lists are
        // fixed values for this kind of data set.
        return new GviMdxQueryMetaInformation(
            info,
            connectionName,
            catalogName,
            spTag,
            hierarchyUniqueNameStyle.name(),
            false,
            false,
            false,
            axis0hierarchies,
            axis1hierarchies,
            axis2hierarchies,
            Collections.emptyList(),
            Collections.emptyList(),
            false
        );
    }

    @Override
    public IResAxis[] getAxes() {
        return this.axes;
    }

    @Override
    public IResCellData getCells() {
        return this.cells;
    }

    @Override
    public boolean isWithSlicer() {
        return false;
    }

    @Nullable
    @Override
    public String getColor(IMember member) {
        return null;
    }
}
