package rallemex.dorvefen.olap.eval.function.mdx;

import org.jetbrains.annotations.Nullable;

/**
 * A parameter of a function declared in MDX: its name and, when declared, its type.
 */
public class OlapDeclaredFunctionParameter {
	private final String name;
	@Nullable
	private final String type;

	public OlapDeclaredFunctionParameter(String name, @Nullable String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	@Nullable
	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		// For example "x AS Member" with a type, and just "x" without one.
		return type != null ? name + " AS " + type : name;
	}
}
