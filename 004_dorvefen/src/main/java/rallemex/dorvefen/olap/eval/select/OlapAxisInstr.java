package rallemex.dorvefen.olap.eval.select;

import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFAxisNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import rallemex.dorvefen.olap.eval.select.context.OlapAxisEvaluationContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;

import java.util.Collections;
import java.util.List;

/**
 * An axis of a SELECT (ON COLUMNS, ON ROWS, ... or FILTER BY): its expression and options.
 */
public class OlapAxisInstr extends OlapInstr {
    private final int number;
    private final String name;
    private final boolean nonEmpty;
    private final boolean fromFilterBy;
    private final OlapInstr expression;
    private final List<OlapEntityIdentifier> dimensionProperties;

    public OlapAxisInstr(OlapInstrLocationRange locationRange, int number, String name, boolean nonEmpty, boolean fromFilterBy, OlapInstr expression) {
        this(locationRange, number, name, nonEmpty, fromFilterBy, expression, Collections.emptyList());
    }

    /**
     * @param dimensionProperties the DIMENSION PROPERTIES of the axis, e.g. MEMBER_CAPTION or [Geography].[City].[Population]
     */
    public OlapAxisInstr(OlapInstrLocationRange locationRange, int number, String name, boolean nonEmpty, boolean fromFilterBy, OlapInstr expression,
                         List<OlapEntityIdentifier> dimensionProperties) {
        super(locationRange);
        this.dimensionProperties = dimensionProperties;
        this.number = number;
        this.name = name;
        this.nonEmpty = nonEmpty;
        this.fromFilterBy = fromFilterBy;
        this.expression = expression;
        expression.setParent(this);
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isNonEmpty() {
        return nonEmpty;
    }

    /**
     * An axis added for a FILTER BY clause: its set is also reported as filter information.
     */
    public boolean isFromFilterBy() {
        return fromFilterBy;
    }

    public List<OlapEntityIdentifier> getDimensionProperties() {
        return dimensionProperties;
    }

    public OlapInstr getExpression() {
        return expression;
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // The expression is prepared in the same context as the axis.
        return new AxisPreparedInstr(this, expression.prepare(context));
    }

    /**
     * Evaluates the axis as a set in the given axis context.
     */
    public OlapEntity evaluate(OlapAxisEvaluationContext context) {
        // A new GF context is created on each call, so nothing prepared for one evaluation is
        // reused by the next.
        final GFContext gContext = context.createGFContext();
        // The false flag asks for a set, not a cell value.
        return prepare(gContext).eval(gContext, false);
    }

    @Override
    public String typeForError() {
        return "AXIS";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        if (v.visit(this))
            expression.accept(v);
    }

    @Override
    public String toStringForDebugger() {
        return "AXIS " + name;
    }

    private static class AxisPreparedInstr extends OlapPreparedInstr<OlapAxisInstr> {
        private final OlapPreparedInstr content;

        AxisPreparedInstr(OlapAxisInstr instr, OlapPreparedInstr content) {
            super(instr);
            this.content = content;
        }

        @Override
        public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
            // The content is always built with false: only the axis node itself carries the flag
            // given by the caller.
            return new GFAxisNode(markedForValueEvaluation, instr, content.buildGFTree(context, false));
        }
    }
}
