package rallemex.dorvefen.olap.component.naming;

import rallemex.dorvefen.olap.goodies.perspective.OlapPerspectiveRenames;

import org.jetbrains.annotations.Nullable;

/**
 * The names seen by one request: the schema names, renamed by the perspective renames the
 * request is bound to, if any.
 */
public class OlapRequestNamesContext extends OlapNameContext {

	@Nullable
	private final OlapPerspectiveRenames renames;

	public OlapRequestNamesContext(@Nullable OlapPerspectiveRenames renames) {
		this.renames = renames;
	}

	@Nullable
	@Override
	protected String rename(Object entity) {
		// Without renames, every entity keeps its schema name.
		return renames != null ? renames.getName(entity) : null;
	}
}
