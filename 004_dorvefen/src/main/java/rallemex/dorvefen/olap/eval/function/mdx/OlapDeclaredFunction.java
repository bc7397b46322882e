package rallemex.dorvefen.olap.eval.function.mdx;

import rallemex.dorvefen.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstrRef;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Function declared in MDX (WITH FUNCTION, CREATE FUNCTION): its parameters and its compiled
 * body. A call is prepared with a reference to the prepared body; a recursive call, prepared
 * while the body is being prepared, shares that reference.
 */
public abstract class OlapDeclaredFunction extends OlapFunction {
	/**
	 * Holds the declared functions whose body this thread is preparing. It is per thread so
	 * concurrent preparations never see each other's entries. Keys compare by identity, so two
	 * distinct declarations never share a body reference.
	 */
	private static final ThreadLocal<Map<OlapDeclaredFunction, OlapPreparedInstrRef>> PREPARING = ThreadLocal.withInitial(IdentityHashMap::new);

	private final List<OlapDeclaredFunctionParameter> parameters;
	private final OlapInstr body;

	protected OlapDeclaredFunction(String name, List<OlapDeclaredFunctionParameter> parameters, OlapInstr body) {
		// The call takes exactly as many arguments as there are declared parameters.
		super(name, new OlapFunctionArgs(parameters.size()));
		this.parameters = parameters;
		this.body = body;
	}

	public OlapInstr getBody() {
		return body;
	}

	public OlapInstrLocationRange getLocationRange() {
		return body.getLocationRange();
	}

	@Nullable
	public MdxFunctionNativeBodyExpression getNativeFunctionSourceCode() {
		return body.getNativeFunctionSourceCode();
	}

	@Override
	public boolean isDeclared() {
		return true;
	}

	/**
	 * Declared functions are called with the regular notation only.
	 */
	@Override
	public boolean isPostFixed() {
		return false;
	}

	@Override
	public boolean isScalar() {
		return false;
	}

	@Override
	protected final OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
		Map<OlapDeclaredFunction, OlapPreparedInstrRef> preparing = PREPARING.get();
		OlapPreparedInstrRef bodyRef = preparing.get(this);
		if (bodyRef != null) {
			// recursive call: the body is being prepared
			return doPrepareFunctionCall(context, callInstr, args, pArgs, bodyRef);
		}
		// The reference goes into the map before the body is prepared, so a recursive call met
		// inside the body finds it and stops there instead of preparing the body again without
		// end.
		bodyRef = new OlapPreparedInstrRef();
		preparing.put(this, bodyRef);
		try {
			OlapPreparedInstr call = doPrepareFunctionCall(context, callInstr, args, pArgs, bodyRef);
			// The body is prepared after the outer call, while the entry is still in the map. The
			// reference is filled only once the whole body, including its recursive calls, is
			// prepared.
			bodyRef.set(body.prepare(context));
			return call;
		} finally {
			// The entry is removed even when preparation throws, so no stale reference is left
			// behind. The next non-recursive call on this thread prepares the body afresh.
			preparing.remove(this);
		}
	}

	protected abstract OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args,
															   OlapPreparedInstr[] pArgs, OlapPreparedInstrRef pBodyRef);

}
