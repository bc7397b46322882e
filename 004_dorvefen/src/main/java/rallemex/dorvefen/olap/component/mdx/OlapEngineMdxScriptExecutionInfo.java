package rallemex.dorvefen.olap.component.mdx;

import rallemex.dorvefen.olap.eval.script.OlapScriptInstr;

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
}
