package rallemex.dorvefen.olap.eval.script;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.select.OlapStatementInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import java.util.List;

/**
 * A compiled script: its statements, executed one after the other.
 */
public class OlapScriptInstr extends OlapInstr {
    private final List<OlapStatementInstr> statements;

    /**
     * Each statement gets this script as its parent, so a statement can reach its script.
     */
    public OlapScriptInstr(OlapInstrLocationRange locationRange, List<OlapStatementInstr> statements) {
        super(locationRange);
        this.statements = statements;
        for (OlapStatementInstr statement : statements) {
            statement.setParent(this);
        }
    }

    public List<OlapStatementInstr> getStatements() {
        return statements;
    }

    /**
     * The strongest lock any statement needs (WRITE over READ over NONE).
     */
    public DorveFenSchemaAccessLockMode getSchemaAccessLockMode() {
        // An empty script needs no lock and returns NONE.
        DorveFenSchemaAccessLockMode mode = DorveFenSchemaAccessLockMode.NONE;
        for (OlapStatementInstr statement : statements) {
            DorveFenSchemaAccessLockMode statementMode = statement.getSchemaAccessLockMode();
            // Relies on the declaration order of the enum: a later constant is taken as the
            // stronger lock, so reordering the constants changes the result.
            if (statementMode.ordinal() > mode.ordinal()) {
                mode = statementMode;
            }
        }
        return mode;
    }

    /**
     * A script is executed statement by statement, each one prepared on its own.
     */
    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // Callers must prepare each statement, never the script itself.
        throw new CdProgrammingException("a script is not prepared as a whole but statement by statement");
    }

    @Override
    public String typeForError() {
        return "SCRIPT";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // The statements are visited only when the visitor accepts the script.
        if (v.visit(this)) {
            for (OlapStatementInstr statement : statements) {
                statement.accept(v);
            }
        }
    }

    @Override
    public String toStringForDebugger() {
        return "SCRIPT (" + statements.size() + " statements)";
    }
}
