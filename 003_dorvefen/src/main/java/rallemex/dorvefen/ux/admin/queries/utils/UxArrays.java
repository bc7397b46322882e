package rallemex.dorvefen.ux.admin.queries.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * List helpers for the metas: the lists returned may be added to, and null entries (e.g. an
 * action the user may not run) are left out.
 */
public abstract class UxArrays {

	private UxArrays() {
	}

	@SafeVarargs
	public static <T> List<T> asList(T... items) {
		// Null entries are dropped, so the list may be shorter than the arguments; asList(a, null,
		// b) gives [a, b].
		List<T> list = new ArrayList<>(items.length);
		for (T item : items) {
			if (item != null) {
				list.add(item);
			}
		}
		return list;
	}
}
