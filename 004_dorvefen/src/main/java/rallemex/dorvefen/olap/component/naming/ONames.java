package rallemex.dorvefen.olap.component.naming;

import rallemex.dorvefen.olap.entity.OlapNameIdentifiableEntity;
import rallemex.dorvefen.olap.util.OlapNameIdentifiable;

import java.util.Collection;
import java.util.StringJoiner;

import org.jetbrains.annotations.Nullable;

/**
 * Entity names for log and error messages, always taken with the default (schema) names.
 */
public final class ONames {

	private ONames() {
	}

	/**
	 * Names ignore any perspective renames of the request, so logs show schema names. A null
	 * entity gives "null", and any other object gives its toString().
	 */
	public static String name4Log(@Nullable Object entity) {
		if (entity instanceof OlapNameIdentifiableEntity named) {
			return named.getName(OlapNameContext.DEFAULT_VALUES);
		}
		if (entity instanceof OlapNameIdentifiable named) {
			return named.getName(OlapNameContext.DEFAULT_VALUES);
		}
		return String.valueOf(entity);
	}

	/**
	 * Dimensions Time and Product give "[Time, Product]", and an empty collection gives "[]".
	 */
	public static String name4Log(Collection<?> entities) {
		StringJoiner joiner = new StringJoiner(", ", "[", "]");
		for (Object entity : entities) {
			joiner.add(name4Log(entity));
		}
		return joiner.toString();
	}

	/**
	 * Like name4Log, but with unique names, also taken without renames.
	 */
	public static String uname4Log(@Nullable Object entity) {
		if (entity instanceof OlapNameIdentifiableEntity named) {
			return named.getUniqueName(OlapNameContext.DEFAULT_VALUES);
		}
		if (entity instanceof OlapNameIdentifiable named) {
			return named.getUniqueName(OlapNameContext.DEFAULT_VALUES);
		}
		return String.valueOf(entity);
	}
}
