package rallemex.dorvefen.olap.component.mdx;

import rallemex.dorvefen.olap.eval.create.OlapCreateStatementInstr;
import rallemex.dorvefen.olap.eval.script.OlapScriptInstr;
import rallemex.dorvefen.olap.eval.select.OlapStatementInstr;

import java.util.ArrayList;
import java.util.List;

/**
 * A compiled MDX script ready to be executed.
 */
public class OlapEngineMdxScriptExecutionInfo {

	private final String schema;
	private final String name;
	private final String mdx;
	private final OlapScriptInstr scriptInstr;

	public OlapEngineMdxScriptExecutionInfo(String schema, String name, String mdx, OlapScriptInstr scriptInstr) {
		this.schema = schema;
		this.name = name;
		this.mdx = mdx;
		this.scriptInstr = scriptInstr;
	}

	public String getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}

	public String getMdx() {
		return mdx;
	}

	public OlapScriptInstr getScriptInstr() {
		return scriptInstr;
	}

	/**
	 * The statements a schema build runs before the facts are loaded: the CREATE statements
	 * (calculated/category members, sets, functions), so perspectives and later definitions see them.
	 */
	public OlapEngineMdxScriptExecutionInfo asBuilderPhaseI() {
		return asBuilderPhase(true);
	}

	/**
	 * The other statements (SELECT, UPDATE CUBE, transactions...), run once the facts are loaded.
	 */
	public OlapEngineMdxScriptExecutionInfo asBuilderPhaseII() {
		return asBuilderPhase(false);
	}

	/**
	 * When phaseI is true this keeps the CREATE statements, otherwise all the others. Together the
	 * two phases cover the script, and each keeps the script's order. For example, CREATE, SELECT,
	 * CREATE gives phase I [CREATE, CREATE] and phase II [SELECT].
	 */
	private OlapEngineMdxScriptExecutionInfo asBuilderPhase(boolean phaseI) {
		final List<OlapStatementInstr> statements = new ArrayList<>();
		for (OlapStatementInstr statement : scriptInstr.getStatements()) {
			if ((statement instanceof OlapCreateStatementInstr) == phaseI) {
				statements.add(statement);
			}
		}
		// The whole script's location range and mdx are kept, so positions still refer to the full
		// script text.
		return new OlapEngineMdxScriptExecutionInfo(schema, name, mdx, new OlapScriptInstr(scriptInstr.getLocationRange(), statements));
	}
}
