package rallemex.dorvefen.olap.goodies.drillthrough;

import rallemex.dorvefen.configuration.component.properties.OlapProperty;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.result.OlapResDrillthroughStatementDataSet;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.select.OlapStatementInstr;
import rallemex.dorvefen.olap.eval.select.OlapTopLevelSelectInstr;
import rallemex.dorvefen.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.dorvefen.olap.facts.IOlapFactPartitionForDrillthrough;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.schema.OlapSchema;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * DRILLTHROUGH [MAXROWS n] SELECT ...: the cells of the SELECT are evaluated with a drillthrough
 * collector on the statement context; the result is the fact rows aggregated into them, a column
 * per measure fact column.
 */
public class OlapDrillthroughInstr extends OlapStatementInstr<OlapSelectStatementExecutionContext> {
    private final String mdx;
    @Nullable
    private final Long maxRows;
    private final OlapTopLevelSelectInstr select;

    public OlapDrillthroughInstr(OlapInstrLocationRange locationRange, String mdx, @Nullable Long maxRows, OlapTopLevelSelectInstr select) {
        super(locationRange);
        this.mdx = mdx;
        this.maxRows = maxRows;
        this.select = select;
        // The select gets this instruction as its parent, linking the tree from the SELECT back up
        // to the DRILLTHROUGH.
        select.setParent(this);
    }

    @Override
    public boolean isResultCacheEnabled() {
        return true;
    }

    @Override
    protected OlapSelectStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext,
                                                                           @Nullable List<OlapProperty> properties,
                                                                           @Nullable OlapInstrExecListener instrExecutionListener,
                                                                           OlapSchema schema) {
        // The execution context is the one the SELECT sets up for itself; the drillthrough adds
        // only its collector to it, in doExecute.
        return select.setupExecutionContext(requestContext, properties, instrExecutionListener, schema);
    }

    @Override
    protected OlapEntity doExecute(OlapSelectStatementExecutionContext context) {
        // The elapsed time reported with the result covers the SELECT's evaluation as well as the
        // building of the rows.
        final long start = System.currentTimeMillis();
        // MAXROWS given in the statement wins over the default from the request properties.
        final int rowsMax = maxRows != null ? maxRows.intValue() : context.getRequestProperties().getDrillthroughDefaultMaxRows();
        final OlapDrillthroughCollector collector = new OlapDrillthroughCollector(rowsMax);
        // The collector is on the context only while the SELECT runs. The finally block clears it
        // even when the evaluation fails or is cancelled, so later work on the same context
        // collects nothing.
        context.setDrillthroughCollector(collector);
        try {
            select.executeWithin(context);
        } finally {
            context.setDrillthroughCollector(null);
        }

        // Header: the distinct column names, in order of first appearance across all partitions.
        // Columns of the same name from different partitions share one header column.
        final List<String> identifiers = new ArrayList<>();
        for (OlapScalarEntityFactColumn column : collector.getColumns()) {
            final String name = column.getId().getColumnName();
            if (!identifiers.contains(name))
                identifiers.add(name);
        }
        final List<OlapDrillthroughCollectionRow> rows = new ArrayList<>();
        for (Map.Entry<IOlapFactPartitionForDrillthrough, TIntArrayList> entry : collector.getRows().entrySet()) {
            // Only this partition's columns; a header name it lacks gives an empty value in that
            // position.
            final List<OlapScalarEntityFactColumn> columns = collector.getColumns(entry.getKey());
            final TIntArrayList rowIds = entry.getValue();
            for (int ii = 0; ii < rowIds.size(); ii++) {
                // Checked for every row, so a large drillthrough can be stopped while its rows are
                // being built.
                context.assertNotCancelling("drillthrough-rows");
                final List<OlapScalarEntity> values = new ArrayList<>();
                for (String identifier : identifiers)
                    values.add(valueOf(columns, identifier, rowIds.get(ii)));
                rows.add(new OlapDrillthroughCollectionRow(values));
            }
        }
        final OlapDrillthroughCollection collection = new OlapDrillthroughCollection(new OlapDrillthroughCollectionHeader(identifiers), rows, collector.getRowsCount());
        return new OlapResDrillthroughStatementDataSet(context.getSchemaName(), mdx, collection, context.getNameContext(), context.getBabylonService(),
                System.currentTimeMillis() - start, null, null);
    }

    /**
     * The first column with the name wins. If the partition has no such column, the value is
     * OlapEmptyEntity.INSTANCE.
     */
    private static OlapScalarEntity valueOf(List<OlapScalarEntityFactColumn> columns, String identifier, int rowId) {
        for (OlapScalarEntityFactColumn column : columns)
            if (column.getId().getColumnName().equals(identifier))
                return column.getValuedForDrillthrough(rowId);
        return OlapEmptyEntity.INSTANCE;
    }

    @Override
    public String typeForError() {
        return "DRILLTHROUGH";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        if (v.visit(this))
            select.accept(v);
    }

    @Override
    public String toStringForDebugger() {
        return "DRILLTHROUGH " + select.toStringForDebugger();
    }
}
