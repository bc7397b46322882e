/*
 * Answers an admin query about one installed plugin. executeQuery looks the plugin up by name in
 * the engine's plugin registry and collects the errors recorded for its location. It then builds a
 * two-column property/value table listing the plugin's name, container, location, errors,
 * registered authentication and schema builder classes, module methods and functions. The reply
 * payload also carries the plugin directory's absolute path, and attachUseCase adds a use case
 * built from the same plugin name.
 */
package rallemex.dorvefen.ux.admin.queries.plugins;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.plugins.OlapEngineAllPluginsInfo;
import rallemex.dorvefen.olap.component.plugins.OlapEnginePluginInfo;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.method.OlapModuleMethodCallInstrFactory;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxPluginQuery extends UxAdminQuery {

	@Nullable
	private final String pluginName;
	@Nullable
	private final UxTableOptions tableOptions;

	/**
	 * plugin and pluginErrors are not final because executeQuery fills them in, so they are still
	 * null until that method has run.
	 */
	@Nullable
	private OlapEnginePluginInfo plugin;
	@Nullable
	private List<CdError> pluginErrors;

	protected UxPluginQuery(final UxQueryMeta commandMeta,
			final OlapRequestId requestId,
			@Nullable final String pluginName,
			@Nullable final UxTableOptions tableOptions) {
		super(commandMeta, requestId);

		this.pluginName = pluginName;
		this.tableOptions = tableOptions;
	}

	@Override
	protected UxReply executeQuery(final UxQueryContext queryContext) {
		// A null or empty name skips the lookup entirely, leaving plugin null so the
		// PLUGIN_UNKNOWN error below is returned.
		if (! CdStringUtils.isEmpty(pluginName)) {
			final OlapEngineComponent engine = queryContext.getOlapEngineComponent();
			final OlapEngineAllPluginsInfo plugins = engine.getAllPluginsInfo();

			plugin = plugins.lookupPlugin(pluginName);

			if (plugin != null) {
				// Errors are looked up by the plugin's location, not by its name, and are fetched
				// only once the plugin has been found.
				pluginErrors = plugins.getErrors(plugin.getLocation());
			}
		}

		// Reached both when the name was empty and when lookupPlugin found nothing; the error
		// carries the requested name, which may itself be null.
		if (plugin == null) {
			return UxReply.error(queryContext,
					CdError.create(UxErrorCode.PLUGIN_UNKNOWN, new Serializable[]{pluginName}));
		}

		final UxBabylonService babylon = queryContext.getUxBabylonService();

		// Starts from the caller's table options and takes a value from a fresh default
		// UxTableOptions for each one that is missing.
		final UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions, UxTableOptions.create());
		final UxTableHeaders header = UxTableHeaders.create(babylon, "property", "value");
		final List<UxTableRow> rows = new ArrayList<>();

		rows.add(UxTableRow.createAsPreValue("Name", pluginName));
		rows.add(UxTableRow.createAsPreValue("Container", plugin.getLocation().getName()));
		rows.add(UxTableRow.createAsPreValue("Location", plugin.getLocation().getAbsolutePath()));

		// pluginErrors is only set when the plugin was found; each error is translated through the
		// engine's translation service and its row is styled as an error.
		if (pluginErrors != null) {
			for (final CdError error : pluginErrors) {
				rows.add(UxTableRow.createAsPreValue("Error", error.asMessage(queryContext.getOlapBabylonService()))
						.withStyle(UxStyleLevel.ERROR));
			}
		}

		for (final Class categories : plugin.getRegisteredAuthenticationClasses()) {
			rows.add(UxTableRow.createAsPreValue("Authentication Class", categories.getName()));
		}

		for (final Class categories : plugin.getRegisteredBuilderClasses()) {
			rows.add(UxTableRow.createAsPreValue("Schema Builder Class", categories.getName()));
		}

		for (final OlapModuleMethodCallInstrFactory methods : plugin.getRegisteredModuleMethods()) {
			rows.add(UxTableRow.createAsPreValue("Method Module Name", methods.getModuleName()));
		}

		for (final OlapFunction function : plugin.getRegisteredFunctions()) {
			final String functionName = function.getName();
			// Function names containing "!" are left out of the listing; every other registered
			// function gets its own row.
			if (! functionName.contains("!")) {
				rows.add(UxTableRow.createAsPreValue("Function", functionName));
			}
		}

		final UxTable table = UxTable.create(options, header, rows);
		// The same directory already shown in the Location row is passed again as the payload's
		// additional info.
		final File pluginDirectory = plugin.getLocation();
		final String useCaseAdditionalInfo = pluginDirectory.getAbsolutePath();

		return UxReply.success(new UxTableReplyPayload(table, useCaseAdditionalInfo));
	}

	@Override
	protected void attachUseCase(final UxQueryContext queryContext, final UxPayloadReply reply) {
		// The use case is built from the requested name only, not from the resolved plugin.
		reply.withUseCase(UxPluginQueryMeta.createUseCase(queryContext, pluginName));
	}

}
