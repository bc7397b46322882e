/*
 * Serializes a drillthrough result as a tidy table inside a small envelope map of version,
 * optional request id, status and table. Gson turns the map into JSON, which is returned as UTF-8
 * bytes. The key order in the output follows HashMap iteration and is not fixed.
 */
package rallemex.dorvefen.server.gvi.utils;

import com.google.gson.GsonBuilder;
import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.StatusType;

import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.olap.entity.result.OlapResDrillthroughStatementDataSet;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.tidytable.drillthrough.MdxDrillthroughTidyTable;
import rallemex.dorvefen.tidytable.drillthrough.MdxDrillthroughTidyTableHelper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("ALL")
public class GviTidyMdxDrillthroughJsonHelper {
	public static byte[] renderAsJson(IOlapCancellingContext context, DataSourceParameters dsParams, @Nullable OlapResultStoreInformation info, OlapResDrillthroughStatementDataSet result, @Nullable Integer tidyMaxRowCount) {
		Map<String, Object> wrapper = new HashMap<>();
		wrapper.put("version", "0.6");
		String requestId = dsParams.getRequestId();
		if (requestId != null) {
			wrapper.put("reqId", requestId);
		}
		wrapper.put("status", StatusType.OK.lowerCaseString());

		// build and write the data table
		int maxRowCount = Integer.MAX_VALUE;
		// A null limit leaves the cap at Integer.MAX_VALUE, so the row count is effectively
		// unlimited.
		if (tidyMaxRowCount != null) {
			maxRowCount = tidyMaxRowCount;
		}
		MdxDrillthroughTidyTableHelper helper = new MdxDrillthroughTidyTableHelper(info, result, maxRowCount);
		MdxDrillthroughTidyTable table = helper.create(false);
		wrapper.put("table", table);

		// Gson serializes the table object reflectively, so its fields decide the table's JSON
		// shape.
		String json = new GsonBuilder().create().toJson(wrapper);
		byte[] response = json.getBytes(StandardCharsets.UTF_8);
		return response;
	}
}
