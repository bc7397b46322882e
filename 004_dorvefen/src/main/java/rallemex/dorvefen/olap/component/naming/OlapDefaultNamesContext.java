package rallemex.dorvefen.olap.component.naming;

import org.jetbrains.annotations.Nullable;

/**
 * The names as defined in the schema, with no renaming.
 */
public class OlapDefaultNamesContext extends OlapNameContext {

	// Not read from OlapNameContext.DEFAULT_VALUES: when OlapNameContext is initialized first, this
	// class is initialized while that field is still null. The instances hold no state.
	public static final OlapDefaultNamesContext SINGLETON = new OlapDefaultNamesContext();

	public static final OlapNameContext DEFAULT_VALUES = SINGLETON;

	/**
	 * Outside this package, instances come only from SINGLETON and DEFAULT_VALUES.
	 */
	OlapDefaultNamesContext() {
	}

	@Nullable
	@Override
	protected String rename(Object entity) {
		// Null keeps every entity's own name.
		return null;
	}
}
