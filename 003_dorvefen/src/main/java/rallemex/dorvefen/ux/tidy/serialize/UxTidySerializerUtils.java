package rallemex.dorvefen.ux.tidy.serialize;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.result.OlapResDrillthroughStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSetT;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSetTpp;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.dorvefen.server.gvi.request.executemdx.GviScriptInfos;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Serializes the results of an MDX script evaluated as tidy tables (REST API).
 */
public abstract class UxTidySerializerUtils {

	/**
	 * Static helpers only; never instantiated.
	 */
	private UxTidySerializerUtils() {
	}

	/**
	 * One tidy table per select or drillthrough statement; with infos, the table listing every
	 * statement (error flag, type, details, so also the errors) comes first. The tables of the
	 * statements are written in the format they were evaluated with; json and flat are not read
	 * here.
	 */
	public static UxReply asMdxReply(UxQueryContext context, boolean json, boolean flat, boolean infos, List<OlapResStatementDataSet> results) throws IOException {
		OlapEngineRequestContext engineContext = context.getOlapEngineRequestContext();

		// Declared outside the try so the catch can free whatever was serialized before the
		// failure.
		IOlapSerializedTidyResource infosTable = null;
		List<IOlapSerializedTidyResource> tables = new ArrayList<>();
		try {
			if (infos) {
				infosTable = new GviScriptInfos(results).serializeAsJson(engineContext);
			}
			for (OlapResStatementDataSet result : results) {
				// Error statements and other statement types give no table, so there can be fewer
				// tables than statements. Only the infos table lists every statement.
				IOlapSerializedTidyResource table = serialize(engineContext, result);
				if (table != null) {
					tables.add(table);
				}
			}
		} catch (IOException | RuntimeException ex) {
			// nothing is sent: what was already serialized is freed
			if (infosTable != null) {
				infosTable.release();
			}
			tables.forEach(IOlapSerializedTidyResource::release);
			// The same exception is rethrown once the tables are freed. On success the reply owns
			// the tables and frees them through release.
			throw ex;
		}
		return UxReply.success(new UxTidyExecuteMdxScriptWritableResult(infosTable, tables));
	}

	/**
	 * Null for an error statement, or for a statement that is neither a select nor a drillthrough.
	 */
	@Nullable
	private static IOlapSerializedTidyResource serialize(OlapEngineRequestContext context, OlapResStatementDataSet result) throws IOException {
		if (result.isError()) {
			return null;
		}
		if (result instanceof OlapResSelectStatementDataSetT select) {
			return select.serializeAsJson(context, null);
		}
		if (result instanceof OlapResSelectStatementDataSetTpp select) {
			return select.serializeAsJson(context, null);
		}
		if (result instanceof OlapResDrillthroughStatementDataSet drillthrough) {
			return drillthrough.serializeAsJson(context, null);
		}
		return null;
	}
}
