package rallemex.dorvefen.olap.eval.function.mdx;

import rallemex.dorvefen.olap.eval.instr.OlapInstr;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Declared function evaluated outside of any cell (static): its result depends on its arguments
 * only, hence it may be cached. cubeName is the cube it is evaluated against when declared for one.
 */
public abstract class OlapStaticDeclaredFunction extends OlapDeclaredFunction {
	protected final boolean inSelect;
	/**
	 * Null when the function is not declared for a cube.
	 */
	@Nullable
	protected final String cubeName;
	/**
	 * The value is only stored here and exposed through isCached.
	 */
	protected final boolean cached;

	protected OlapStaticDeclaredFunction(boolean inSelect, String name, List<OlapDeclaredFunctionParameter> parameters, OlapInstr body,
										 @Nullable String cubeName, boolean cached) {
		super(name, parameters, body);
		this.inSelect = inSelect;
		this.cubeName = cubeName;
		this.cached = cached;
	}

	@Nullable
	public String getCubeName() {
		return cubeName;
	}

	public boolean isCached() {
		return cached;
	}
}
