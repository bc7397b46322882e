package rallemex.dorvefen.olap.component.naming;

import org.jetbrains.annotations.Nullable;

/**
 * The names as defined in the schema, with no renaming.
 */
public class OlapDefaultNamesContext extends OlapNameContext {

	public static final OlapDefaultNamesContext SINGLETON = (OlapDefaultNamesContext) OlapNameContext.DEFAULT_VALUES;

	public static final OlapNameContext DEFAULT_VALUES = SINGLETON;

	OlapDefaultNamesContext() {
	}

	@Nullable
	@Override
	protected String rename(Object entity) {
		return null;
	}
}
