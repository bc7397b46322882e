package rallemex.dorvefen.ux.admin.queries.utils;

import rallemex.dorvefen.ux.common.filter.UxFilterMeta;
import rallemex.dorvefen.ux.common.filter.UxFilterValue;

import java.util.List;

/**
 * The filters of a table request, each value paired by position with its meta: a row is accepted
 * when every filter accepts it. A filter without meta (unknown name) is ignored.
 */
public class UxRowFilters {

	/**
	 * Paired with filters by index, so it must hold at least as many entries as filters. A null
	 * entry turns the filter at that index off.
	 */
	private final List<UxFilterMeta> metas;
	private final List<UxFilterValue> filters;

	public UxRowFilters(List<UxFilterMeta> metas, List<UxFilterValue> filters) {
		this.metas = metas;
		this.filters = filters;
	}

	@SuppressWarnings("unchecked")
	public boolean isAccepting(Object row) {
		// With no filters, every row is accepted. The first filter that rejects the row ends the
		// loop.
		for (int ii = 0; ii < filters.size(); ii++) {
			UxFilterMeta meta = metas.get(ii);
			if (meta != null && !meta.isAccepting(row, filters.get(ii))) {
				return false;
			}
		}
		return true;
	}
}
