/*
 * Evaluates a cell's requested properties into an array that lines up with the requested list,
 * wrapped in listener begin and end calls when a listener exists. Slots stay null when the cell
 * tuple is not OK. When evaluating on axes, slots also stay null for properties other than cell
 * ordinal and value. A failed evaluation puts an OlapErrorEntity in its slot.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.executors;

import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.scalar.OlapErrorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.List;

public abstract class GFCellPropertiesHelper {

    /*
     * Evaluates and retrieves the values for the requested cell properties.
     */
    public static OlapScalarEntity[] evalRequestedCellProperties(GFCellPropertyEvalContext context) {
        OlapInstrExecListener listener = context.getInstrExecListener();
        if (listener != null) {
            listener.beginCellProperties();
        }

        OlapScalarEntity[] res = doEvalRequestedCellProperties(context);

        if (listener != null) {
            listener.endCellProperties();
        }
        
        return res;
    }

    /* Processes each requested cell property and evaluates its value based on the provided evaluation context. */
    private static OlapScalarEntity[] doEvalRequestedCellProperties(GFCellPropertyEvalContext context) {
        List<OlapCellProperty> requestedCellProperties = context.getRequestedCellProperties();
        int propertyCount = requestedCellProperties.size();
        // The array length equals the requested count, so an empty request gives an empty array
        // and each index matches the property at that index.
        OlapScalarEntity[] pvalues = new OlapScalarEntity[propertyCount];
        OlapTuple cellTuple = context.getCellTuple();
        if (cellTuple.isOK()) {
            for (int idx = 0; idx < propertyCount; idx++) {
                OlapCellProperty property = requestedCellProperties.get(idx);

                // References are cleared before each property, so every property starts evaluation
                // from an empty reference state.
                context.clearReferences();

                try {
                    OlapMdxStatementExecutionContext scontext = context.getStatementExecutionContext();
                    if (!scontext.isOnAxes()) {
                        // not evaluated on the axes: every requested property is evaluated
                        OlapScalarEntity cellValue = context.getCellValueAsScalar();
                        pvalues[idx] = property.eval(context, cellValue);
                    } else {
                        if (property.isCellOrdinal() || property.isValue()) {
                            // on the axes, only the cell ordinal and value properties are evaluated here
                            OlapScalarEntity cellValue = context.getCellValueAsScalar();
                            pvalues[idx] = property.eval(context, cellValue);
                        }
                    }
                } catch (OlapEvaluationException ex) {
                    // Only OlapEvaluationException is turned into an error entity; the loop then
                    // continues with the next property, and any other exception propagates.
                    pvalues[idx] = new OlapErrorEntity(ex);
                }
            }
        }
        return pvalues;
    }

}
