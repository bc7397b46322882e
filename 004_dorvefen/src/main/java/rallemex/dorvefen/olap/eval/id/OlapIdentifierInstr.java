package rallemex.dorvefen.olap.eval.id;

import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.OlapEntityPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapTuplePreparedInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

/**
 * An MDX identifier ([Time].[2020], [Measures].[Sales], a named set, ...): resolved when prepared,
 * against the cube and the declarations of the statement.
 */
public class OlapIdentifierInstr extends OlapInstr {
    private final MdxIdentifierExpression mdx;
    private final OlapEntityIdentifier id;

    public OlapIdentifierInstr(OlapInstrLocationRange locationRange, MdxIdentifierExpression mdx, OlapEntityIdentifier id) {
        super(locationRange);
        this.mdx = mdx;
        this.id = id;
    }

    public MdxIdentifierExpression getMdx() {
        return mdx;
    }

    public OlapEntityIdentifier getId() {
        return id;
    }

    /**
     * A tuple is prepared as a tuple (it then evaluates without lookup); any other entity as itself.
     * An unknown name is an error when the engine property mdxEvalUnknownMemberError is set, else
     * the null entity.
     */
    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // The entity is looked up in this context at each prepare. The instruction itself keeps no
        // entity.
        OlapEntity entity = context.lookupEntity(this);
        // An mdxNull entity is the unresolved name. The check comes first, so with the property
        // set the error is raised at prepare time and quotes the identifier as parsed.
        if (entity.isMdxNull() && context.getStatementExecutionContext().getRequestProperties().isMdxEvalUnknownMemberError()) {
            throw new OlapEvaluationException(getLocationRange(), OlapErrorCode.UNKNOWN_ENTITY, mdx.asParsedString());
        }
        if (entity instanceof OlapTuple) {
            return new OlapTuplePreparedInstr(this, (OlapTuple) entity);
        }
        return new OlapEntityPreparedInstr(this, entity);
    }

    @Override
    public String typeForError() {
        return "IDENTIFIER";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        v.visit(this);
    }

    @Override
    public String toStringForDebugger() {
        return mdx.asParsedString();
    }
}
