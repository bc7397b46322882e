/*
 * Declares a declared function built with an empty parameter list whose value can be cached.
 * computeIfAbsent runs the caller's supplier on every call when caching is off. Otherwise it
 * stores the first result in constant form and returns that stored value afterwards. Preparing a
 * call hands this instance to the prepared call instruction.
 */
package rallemex.dorvefen.olap.eval.function.mdx;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.execinstr.OlapConstDeclaredFunctionCallPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstrRef;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import java.util.Collections;
import java.util.function.Supplier;

public class OlapConstDeclaredFunction extends OlapDeclaredFunction {

	private final Object resultLOCK = new Object();
	private final boolean cached;
	private volatile OlapEntity result;

	public OlapConstDeclaredFunction(String name, OlapInstr body, boolean cached) {
		super(name, Collections.emptyList(), body);
		this.cached = cached;
	}

	public boolean isCached() {
		return cached;
	}

	public OlapEntity computeIfAbsent(Supplier<OlapEntity> supplier) {
		if (!cached) {
			return supplier.get();
		}

		if (result != null) {
			return result;
		}

		// Double-checked locking: the volatile read above skips the lock once a value is set, and
		// the recheck inside stops concurrent first callers from each running the supplier.
		synchronized (resultLOCK) { // (no need to recompute several times)
			if (result == null) {
				var res = supplier.get();
				// Even the first caller receives the stored constant form returned below, not the
				// raw supplier value.
				result = res.asConstant();
			}
		}

		return result;
	}

	@Override
	protected OlapPreparedInstr doPrepareFunctionCall(
			IOlapPrepareContext context,
			OlapFunctionCallInstr callInstr,
			OlapInstr[] args,
			OlapPreparedInstr[] pArgs,
			OlapPreparedInstrRef pBodyRef) {
		return new OlapConstDeclaredFunctionCallPreparedInstr(
			callInstr,
			args,
			this,
			pArgs,
			pBodyRef
		);
	}

}
