package rallemex.dorvefen.olap.eval.function.mdx;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

/**
 * A parameter of a declared function named in its body: the value of the argument at the same
 * position of the call being evaluated.
 */
public class OlapDeclaredFunctionArgInstr extends OlapInstr {
	/**
	 * The position among the declared parameters; the value is looked up by this position, never
	 * by name.
	 */
	private final int index;
	private final String name;

	public OlapDeclaredFunctionArgInstr(OlapInstrLocationRange locationRange, int index, String name) {
		super(locationRange);
		this.index = index;
		this.name = name;
	}

	@Override
	protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
		// Nothing here depends on the prepare context. The value is read when evaluating, from the
		// call being evaluated, so one prepared body serves every call, recursive ones included.
		return new OlapPreparedInstr<OlapDeclaredFunctionArgInstr>(this) {
			@Override
			public GFNode buildGFTree(GFNodeBuildContext buildContext, boolean markedForValueEvaluation) {
				return new GFNode(markedForValueEvaluation) {
					@Override
					public OlapInstrLocationRange getLocationRange() {
						return OlapDeclaredFunctionArgInstr.this.getLocationRange();
					}

					@Override
					public String getMdxForDrillthrough() {
						return OlapDeclaredFunctionArgInstr.this.getMdxForDrillthrough();
					}

					@Override
					protected OlapEntity evaluate(GFContext gContext, GFTupleEvaluator evaluator) {
						// This is resolved at evaluation time, so each call of the function sees
						// its own arguments.
						return gContext.lookupDeclaredFunctionArgument(index);
					}

					@Override
					public String toStringForDebugger() {
						// The name is used only for debugger display.
						return name;
					}
				};
			}
		};
	}

	@Override
	public String typeForError() {
		return "FUNCTION ARGUMENT";
	}

	@Override
	public void accept(OlapInstrVisitor v) {
		v.visit(this);
	}

	@Override
	public String toStringForDebugger() {
		return name;
	}
}
