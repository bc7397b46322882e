/*
 * Produces tidy-table JSON for MDX select results. The two typed overloads hand off to the
 * result's own renderAsJson. The general overload builds an envelope map of version, optional
 * request id, status "ok" and the table made by MdxTidyTableHelper, serializes it with Gson and
 * encodes it as UTF-8. Debug logging reports the rendered row count and the output sizes.
 */
package rallemex.dorvefen.server.gvi.utils;

import com.google.gson.GsonBuilder;
import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.StatusType;

import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSetT;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSetTpp;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.tidytable.MdxTidyTable;
import rallemex.dorvefen.tidytable.MdxTidyTableHelper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("ALL")
public class GviTidyMdxSelectJsonHelper {
	/**
	 * These overloads differ only in the static parameter type, and each delegates fully to the
	 * result. The general overload is separated from them by its extra row-limit parameter.
	 */
	public static byte[] renderJsonResponse(IOlapCancellingContext context, DataSourceParameters dsParams, @Nullable OlapResultStoreInformation info, OlapResSelectStatementDataSetT result) {
		return result.renderAsJson(context, dsParams, info);
	}

	public static byte[] renderJsonResponse(IOlapCancellingContext context, DataSourceParameters dsParams, @Nullable OlapResultStoreInformation info, OlapResSelectStatementDataSetTpp result) {
		return result.renderAsJson(context, dsParams, info);
	}

	/**
	 * The row limit is passed through as given, including null, to MdxTidyTableHelper, rather than
	 * being replaced with a default here.
	 */
	public static byte[] renderJsonResponse(IOlapCancellingContext context, DataSourceParameters dsParams, @Nullable OlapResultStoreInformation info, OlapResSelectStatementDataSet result, @Nullable Integer tidyMaxRowCount) {
		OlapLoggers.MDX_EVALUATION.debug("[mdx] render tidy-table");
		Map<String, Object> wrapper = new HashMap<>();
		wrapper.put("version", "0.6");
		String requestId = dsParams.getRequestId();
		if (requestId != null) {
			wrapper.put("reqId", requestId);
		}
		wrapper.put("status", StatusType.OK.lowerCaseString());

		// build and write the data table
		MdxTidyTableHelper helper = new MdxTidyTableHelper(info, result, tidyMaxRowCount);
		MdxTidyTable table = helper.create();
		wrapper.put("table", table);
		OlapLoggers.MDX_EVALUATION.debug("[mdx] render JSON tidy-table [" + table.getRowCount() + "]");

		String json = new GsonBuilder().create().toJson(wrapper);
		byte[] response = json.getBytes(StandardCharsets.UTF_8);
		// json.length() counts chars and response.length counts UTF-8 bytes. The two differ
		// whenever the output contains non-ASCII characters.
		OlapLoggers.MDX_EVALUATION.debug("[mdx] render tidy-table completed [" + json.length() + "][" + response.length + "]");
		return response;
	}
}
