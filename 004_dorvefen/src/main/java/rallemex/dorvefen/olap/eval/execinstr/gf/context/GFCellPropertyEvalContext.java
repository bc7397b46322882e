package rallemex.dorvefen.olap.eval.execinstr.gf.context;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.impl.GFTupleEvaluationFrame;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import java.util.List;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.dorvefen.olap.eval.select.context.OlapEvaluationContext;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * GF context evaluating the value and the requested properties of one cell.
 */
public class GFCellPropertyEvalContext extends GFContext {
    private final OlapTuple cellTuple;
    private final List<OlapCellProperty> requestedCellProperties;
    private final GFTupleEvaluator evaluator;

    /**
     * Null means not evaluated yet; clearReferences resets it for the next property.
     */
    @Nullable
    private OlapScalarEntity cellValue;

    public GFCellPropertyEvalContext(OlapEvaluationContext context, OlapTuple cellTuple, List<OlapCellProperty> requestedCellProperties, GFTupleEvaluator evaluator) {
        super(context);
        this.cellTuple = cellTuple;
        this.requestedCellProperties = requestedCellProperties;
        this.evaluator = evaluator;
    }

    @Override
    public boolean isCellEvaluation() {
        return true;
    }

    public OlapTuple getCellTuple() {
        return cellTuple;
    }

    public List<OlapCellProperty> getRequestedCellProperties() {
        return requestedCellProperties;
    }

    /**
     * Forgets what the previous property evaluation left behind (value and calc. member properties).
     */
    public void clearReferences() {
        // Both fields are cleared together: while the value is cached, evaluation is skipped, so
        // calc. member properties would not be recorded again.
        cellValue = null;
        setCalcMemberCellPropertyValues(null);
    }

    /**
     * Evaluated once per property; evaluating a calculated member records its cell properties.
     */
    public OlapScalarEntity getCellValueAsScalar() {
        if (cellValue == null) {
            // The cell tuple is pushed so the current members during evaluation are those of the
            // cell; the finally pops it even when evaluation fails.
            final GFTupleEvaluationFrame prev = pushEvaluatedTuple(cellTuple);
            try {
                cellValue = evaluator.getValue(this, cellTuple);
            } finally {
                popEvaluatedTuple(prev);
            }
        }
        return cellValue;
    }

    /**
     * The value set by the calculated member giving the cell value, else the one of a member of the
     * cell tuple (e.g. the FORMAT_STRING of a measure).
     */
    @Nullable
    public OlapCellPropertyValue getCellPropertyValue(OlapCellProperty property) {
        // Values recorded by the calculated member are checked first, so they take precedence over
        // those of the tuple members.
        final List<OlapCellPropertyValue> values = getCalcMemberCellPropertyValues();
        if (values != null) {
            for (OlapCellPropertyValue value : values) {
                if (value.getProperty() == property)
                    return value;
            }
        }
        // Members are scanned in tuple order, and the first member with a value wins.
        for (int ii = 0; ii < cellTuple.getMemberCount(); ii++) {
            final OlapCellPropertyValue value = cellTuple.getMember(ii).getCellPropertyValue(property);
            if (value != null)
                return value;
        }
        return null;
    }
}
