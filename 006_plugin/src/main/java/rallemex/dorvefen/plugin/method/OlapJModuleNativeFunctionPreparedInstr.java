/*
 * Prepared form of a Java native function; its GF tree is a single GFJNativeFunctionNode that is
 * bound to the instruction and carries the value-evaluation flag.
 */
package rallemex.dorvefen.plugin.method;

import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;

public class OlapJModuleNativeFunctionPreparedInstr extends OlapPreparedInstr<OlapJModuleNativeFunctionInstr>
{
	public OlapJModuleNativeFunctionPreparedInstr(OlapJModuleNativeFunctionInstr instr)
	{
		super(instr);
	}

	@Override
	public GFNode buildGFTree(
			GFNodeBuildContext context,
			boolean markedForValueEvaluation
	)
	{
		return new GFJNativeFunctionNode(markedForValueEvaluation, instr);
	}
}
