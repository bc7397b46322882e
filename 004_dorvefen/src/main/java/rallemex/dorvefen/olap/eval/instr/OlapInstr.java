package rallemex.dorvefen.olap.eval.instr;

import rallemex.dorvefen.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Compiled form of an MDX expression or statement. An instruction is prepared (resolved against
 * a cube) into an OlapPreparedInstr which is then evaluated; C is the context it is evaluated
 * (or executed) with.
 */
public abstract class OlapInstr<C> {
    private final OlapInstrLocationRange locationRange;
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
                return this;
            }
        };
    }

    public OlapPreparedInstr prepare(IOlapPrepareContext context) {
        return doPrepare(context);
    }

    protected abstract OlapPreparedInstr doPrepare(IOlapPrepareContext context);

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
