package rallemex.dorvefen.ux.admin.queries.plugins;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.olap.component.plugins.OlapEngineAllPluginsInfo;
import rallemex.dorvefen.olap.component.plugins.OlapEnginePluginInfo;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableMeta;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.table.UxTableRowSearcher;
import rallemex.dorvefen.ux.common.table.UxTableSortType;
import rallemex.dorvefen.ux.common.table.UxTableWithUseCasesReplyPayload;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The loaded plugins with their location and the number of functions and loading errors; the
 * name opens the plugin's use case.
 */
public class UxPluginsQuery extends UxAdminQuery {

	@Nullable
	private final UxTableOptions tableOptions;

	protected UxPluginsQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
		super(meta, requestId);
		this.tableOptions = tableOptions;
	}

	@Override
	protected UxReply executeQuery(UxQueryContext queryContext) {
		UxBabylonService babylon = queryContext.getUxBabylonService();
		UxTableHeaders header = UxTableHeaders.create(babylon, "name", "location", "functions", "errors");

		// Search matches on the plugin name only, not on its location.
		UxTableRowSearcher searcher = new UxTableRowSearcher<OlapEnginePluginInfo>() {
			@Override
			public boolean isAccepting(OlapEnginePluginInfo row, String searchText) {
				return isContaining(searchText, row.getName());
			}
		};

		OlapEngineAllPluginsInfo allPlugins = queryContext.getOlapEngineComponent().getAllPluginsInfo();
		// Filtering happens first, so the default options below are sized from the filtered count.
		List<OlapEnginePluginInfo> plugins = filter(tableOptions, searcher, null, allPlugins.getPlugins());
		// Options sent by the request win, and defaults fill only what is missing: sort by name,
		// ascending, from the first page. For example, 3 matching plugins give a default over 3
		// rows.
		UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
				UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "name", UxTableSortType.asc, plugins.size()));

		List<UxTableRow> rows = new ArrayList<>();
		for (OlapEnginePluginInfo plugin : plugins) {
			// Errors are keyed by the plugin's location. Null means the plugin has none.
			List<CdError> errors = allPlugins.getErrors(plugin.getLocation());
			int errorCount = errors != null ? errors.size() : 0;
			int functionCount = plugin.getRegisteredFunctions().size();

			List<UxTableCell> cells = new ArrayList<>();
			UxUseCase useCase = UxPluginQueryMeta.createUseCase(queryContext, plugin.getName());
			cells.add(new UxTableCell(plugin.getName(), useCase));
			cells.add(new UxTableCell(plugin.getLocation().getAbsolutePath()));
			// The count is kept both as the text and as the cell's value.
			cells.add(new UxTableCell(String.valueOf(functionCount)).withValue_(functionCount));
			cells.add(new UxTableCell(String.valueOf(errorCount)).withValue_(errorCount));
			// A row is styled ERROR as soon as one loading error exists, and INFO otherwise.
			rows.add(new UxTableRow(cells).withStyle(errorCount > 0 ? UxStyleLevel.ERROR : UxStyleLevel.INFO));
		}
		// This uses the extended options, not the request's own, so defaults always apply.
		UxTable table = UxTable.create(options, header, rows);
		return UxReply.success(new UxTableWithUseCasesReplyPayload(new UxTableMeta(true, null), table));
	}

	@Override
	protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
		reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.Plugins));
	}
}
