/*
 * Caches one result per instance for a static declared function when the inherited cached flag is
 * set. computeIfAbsent otherwise runs the supplier on every call. The first computed value is
 * stored in constant form and returned to all later callers. Preparing a call builds a prepared
 * instruction that receives this function, the prepared body reference and the inherited inSelect
 * and cubeName values.
 */
package rallemex.dorvefen.olap.eval.function.mdx;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstrRef;
import rallemex.dorvefen.olap.eval.execinstr.OlapStaticNoParamDeclaredFunctionCallPreparedInstr;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class OlapStaticNoParamDeclaredFunction extends OlapStaticDeclaredFunction {

	private final Object resultLOCK = new Object();
	private volatile OlapEntity result;

	public OlapStaticNoParamDeclaredFunction(boolean inSelect,
											 String name,
											 List<OlapDeclaredFunctionParameter> parameters,
											 OlapInstr body,
											 @Nullable String cubeName,
											 boolean cached) {
		super(inSelect, name, parameters, body, cubeName, cached);
	}

	public OlapEntity computeIfAbsent(Supplier<OlapEntity> supplier) {
		if (!cached) {
			return supplier.get();
		}

		if (result != null) {
			return result;
		}

		// Two threads that both read null above are serialized here, so only one evaluates the
		// supplier. Once the volatile field is published, readers return early without locking.
		synchronized (resultLOCK) { // (no need to recompute several times)
			if (result == null) {
				var res = supplier.get();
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
		return new OlapStaticNoParamDeclaredFunctionCallPreparedInstr(
			callInstr,
			args,
			this,
			pArgs,
			pBodyRef,
			inSelect,
			cubeName
		);
	}

}
