/*
 * Caches results of a static declared function per distinct argument tuple. computeIfAbsent wraps
 * the argument entities in a Key whose equality and hash come from the array contents and looks it
 * up in a concurrent map. On a miss it runs the supplier under a lock on the map, storing both key
 * and value in constant form. When caching is off the supplier runs on every call. Preparing a
 * call builds a prepared instruction that receives this function with the inherited inSelect and
 * cubeName.
 */
package rallemex.dorvefen.olap.eval.function.mdx;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstrRef;
import rallemex.dorvefen.olap.eval.execinstr.OlapStaticWithParamDeclaredFunctionCallPreparedInstr;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class OlapStaticWithParamDeclaredFunction extends OlapStaticDeclaredFunction {

	/**
	 * A null argument array gets a single shared entry, because Arrays.equals treats two nulls as
	 * equal and Arrays.hashCode(null) is 0.
	 */
	private final Map<Key, OlapEntity> results = new ConcurrentHashMap<>();


	public OlapStaticWithParamDeclaredFunction(boolean inSelect,
											   String name,
											   List<OlapDeclaredFunctionParameter> parameters,
											   OlapInstr body,
											   @Nullable String cubeName,
											   boolean cached) {
		super(inSelect, name, parameters, body, cubeName, cached);
	}

	public OlapEntity computeIfAbsent(@Nullable OlapEntity[] params, Supplier<OlapEntity> supplier) {
		if (!cached) {
			return supplier.get();
		}

		var key = new Key(params);
		var result = results.get(key);

		if (result == null) {
			// Locking the whole map serializes misses across all keys: each key is computed once,
			// but callers for different keys wait for one another.
			synchronized (results) {
				result = results.get(key);
				if (result == null) {
					result = supplier.get();
					// The computing caller returns the supplier's value as it came, while the map
					// keeps constant forms; later hits return the stored constant.
					results.put(key.asConstant(), result.asConstant());
				}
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
		return new OlapStaticWithParamDeclaredFunctionCallPreparedInstr(
			callInstr,
			args,
			this,
			pArgs,
			pBodyRef,
			inSelect,
			cubeName
		);
	}




	/**
	 * Equality and hash delegate to the array contents, so two Keys built from distinct arrays
	 * with equal entities find the same cache entry.
	 */
	static class Key {

		final @Nullable OlapEntity[] params;

		public Key(@Nullable OlapEntity[] params) {
			this.params = params;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			var key = (Key) o;
			return Arrays.equals(params, key.params);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(params);
		}

		/**
		 * Returns a key whose parameters are converted to their constant form.
		 */
		Key asConstant() {
			// A null array has nothing to convert, so the same key is stored.
			if (params == null) {
				return this;
			}

			var paramsC = new OlapEntity[params.length];
			for (int ii = 0; ii < params.length; ii++) {
				var param = params[ii];
				var paramC = param.asConstant();
				paramsC[ii] = paramC;
			}

			return new Key(paramsC);
		}

	}

}
