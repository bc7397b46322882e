package rallemex.dorvefen.olap.eval.instr;

import rallemex.dorvefen.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperties;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import rallemex.dorvefen.olap.eval.select.context.OlapEvaluationContext;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Compiled form of an MDX expression or statement. An instruction is prepared (resolved against
 * a cube) into an OlapPreparedInstr which is then evaluated; C is the context it is evaluated
 * (or executed) with.
 */
public abstract class OlapInstr<C> {
    private final OlapInstrLocationRange locationRange;
    /**
     * This is null until setParent is called, and stays null for a root instruction.
     */
    @Nullable
    private OlapInstr parent;

    protected OlapInstr(OlapInstrLocationRange locationRange) {
        this.locationRange = locationRange;
    }

    public OlapInstrLocationRange getLocationRange() {
        return locationRange;
    }

    @Nullable
    public OlapInstr getParent() {
        return parent;
    }

    public void setParent(OlapInstr parent) {
        this.parent = parent;
    }

    /**
     * The MDX text of this instruction, as used to rebuild a drillthrough query.
     */
    public String getMdxForDrillthrough() {
        return locationRange.text();
    }

    public boolean isNativeJava() {
        return false;
    }

    @Nullable
    public MdxFunctionNativeBodyExpression getNativeFunctionSourceCode() {
        return null;
    }

    public IOlapEvaluationExceptionContext createErrorContext(Locale locale, OlapNameContext nameContext, boolean dimensionalityCheck) {
        final OlapInstrLocationRange location = locationRange;
        return new IOlapEvaluationExceptionContext() {
            @Override
            public Locale getLocale() {
                return locale;
            }

            @Override
            public OlapNameContext getNameContext() {
                return nameContext;
            }

            @Override
            public OlapInstrLocationRange getErrorLocation() {
                return location;
            }

            @Override
            public boolean isDimensionalityCheck() {
                return dimensionalityCheck;
            }

            @Override
            public IOlapEvaluationExceptionContext snapshotForError() {
                // Every field is fixed at creation, so the context can serve as its own snapshot.
                return this;
            }
        };
    }

    public OlapPreparedInstr prepare(IOlapPrepareContext context) {
        return doPrepare(context);
    }

    protected abstract OlapPreparedInstr doPrepare(IOlapPrepareContext context);

    /**
     * Prepares and evaluates this instruction in the evaluation context (e.g. a set formula).
     */
    public OlapEntity execute(OlapEvaluationContext context) {
        // Each call builds a new GFContext and prepares the instruction again before evaluating
        // it.
        GFContext gfContext = new GFContext(context);
        OlapInstrExecListener listener = gfContext.getInstrExecListener();
        if (listener != null) {
            listener.beginInstrExecute(this);
        }
        try {
            OlapEntity result = prepare(gfContext).eval(gfContext, false);
            // endInstrExecute is reported only on success. A RuntimeException is reported through
            // endInstrExecuteOnError and rethrown unchanged. Other throwables reach neither
            // listener method.
            if (listener != null) {
                listener.endInstrExecute(this, result);
            }
            return result;
        } catch (RuntimeException ex) {
            if (listener != null) {
                listener.endInstrExecuteOnError(this, ex);
            }
            throw ex;
        }
    }

    /**
     * A formula based on measures without format string of its own takes the format string of
     * the first of these measures having one.
     */
    public static void inheritFormatString(OlapCellProperties properties, List<OlapMeasureMember> measures) {
        // A format string of the formula's own always wins over the measures.
        if (properties.isFormatStringDefined()) {
            return;
        }
        for (OlapMeasureMember measure : measures) {
            OlapCellProperties measureProperties = measure.getCellProperties();
            // Measures are tried in list order. For example, [A] without a format string, [B] with
            // "#,##0" and [C] with "0.00" give "#,##0". With no measure defining one, the property
            // stays undefined.
            if (measureProperties != null && measureProperties.isFormatStringDefined()) {
                properties.setFormatString(measureProperties.getFormatString());
                return;
            }
        }
    }

    /**
     * A formula based on measures without EMPTY_IS_ZERO of its own is empty-is-zero when all these
     * measures are.
     */
    public static void inheritEmptyIsZero(OlapCellProperties properties, List<OlapMeasureMember> measures) {
        // An empty list sets nothing, rather than making the formula empty-is-zero vacuously.
        if (properties.isEmptyIsZeroDefined() || measures.isEmpty()) {
            return;
        }
        for (OlapMeasureMember measure : measures) {
            // A single measure that is not empty-is-zero leaves the property undefined.
            if (!measure.isEmptyIsZero()) {
                return;
            }
        }
        properties.setEmptyIsZero(true);
    }

    /**
     * Kind of instruction named in error messages, e.g. "CREATE SET".
     */
    public abstract String typeForError();

    public abstract void accept(OlapInstrVisitor v);

    public abstract String toStringForDebugger();

    @Override
    public String toString() {
        return toStringForDebugger();
    }
}
