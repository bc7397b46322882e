/*
 * Turns a drillthrough result, a flat table of column identifiers and rows of scalar values, into
 * the axes-and-cells JSON layout that the inherited rendering produces. The static entry points
 * build a helper around the result and hand off to the inherited render method, as bytes or as a
 * String, logging the row count before and after. Axis 0 stands for the columns and axis 1 for the
 * rows. The metadata describes each with a single placeholder hierarchy, and the data side writes
 * the column identifiers as captions and the row count as a length. Cells go out as one flat VALUE
 * array in row-major order, followed by a query object with table properties and timing.
 */
package rallemex.dorvefen.server.gvi.utils;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.collection.CdStrPair;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.gvi.GviJsonUtils;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.result.OlapResDrillthroughStatementDataSet;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughCollection;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughCollectionHeader;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughCollectionRow;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GviDorveFenMdxDrillthroughJsonHelper extends GviDorveFenJsonHelper {
	/**
	 * Every render method reads the collection from this result again instead of keeping copies,
	 * so all sections of the output describe the same rows and header.
	 */
	private final OlapResDrillthroughStatementDataSet result;

	private GviDorveFenMdxDrillthroughJsonHelper(IOlapCancellingContext context, DataSourceParameters dsParams, OlapResDrillthroughStatementDataSet result) {
		super(context, dsParams);
		this.result = result;
	}

	/**
	 * Builds a helper for this one result and delegates serialization to the inherited
	 * renderJsonResponse. The debug lines bracket the work with the row count so slow
	 * serializations show up in the log.
	 */
	public static byte[] renderJsonResponse(IOlapCancellingContext context, DataSourceParameters dsParams, @Nullable OlapResultStoreInformation cache, OlapResDrillthroughStatementDataSet result) {
		OlapDrillthroughCollection collection = result.getCollection();
		List<OlapDrillthroughCollectionRow> rows = collection.getRows();
		if (OlapLoggers.MDX_EVALUATION.isDebugEnabled()) {
			OlapLoggers.MDX_EVALUATION.debug("[drillthrough] serializing collection (" + rows.size() + ")");
		}

		GviDorveFenMdxDrillthroughJsonHelper helper = new GviDorveFenMdxDrillthroughJsonHelper(context, dsParams, result);
		byte[] json = helper.renderJsonResponse();
		if (OlapLoggers.MDX_EVALUATION.isDebugEnabled()) {
			OlapLoggers.MDX_EVALUATION.debug("[drillthrough] serializing collection (" + rows.size() + ") done");
		}

		return json;
	}

	/**
	 * Same flow as the byte[] variant but returns the JSON as a String through the inherited
	 * renderJsonResponseS.
	 */
	public static String renderJsonResponseS(IOlapCancellingContext context, DataSourceParameters dsParams, OlapResDrillthroughStatementDataSet result) {
		OlapDrillthroughCollection collection = result.getCollection();
		List<OlapDrillthroughCollectionRow> rows = collection.getRows();
		if (OlapLoggers.MDX_EVALUATION.isDebugEnabled()) {
			OlapLoggers.MDX_EVALUATION.debug("[drillthrough] serializing collection (" + rows.size() + ")");
		}

		GviDorveFenMdxDrillthroughJsonHelper helper = new GviDorveFenMdxDrillthroughJsonHelper(context, dsParams, result);
		String json = helper.renderJsonResponseS();
		if (OlapLoggers.MDX_EVALUATION.isDebugEnabled()) {
			OlapLoggers.MDX_EVALUATION.debug("[drillthrough] serializing collection (" + rows.size() + ") done");
		}

		return json;
	}

	@Override
	protected String kind() {
		return "drillthrough";
	}

	@Override
	protected boolean withSlicer() {
		return false;
	}

	// metadata

	@Override
	protected void renderJsonTableMetaAxes() {
		// The axes array holds exactly two metadata objects, columns (axis 0) first and rows (axis
		// 1) second, joined by a single comma.
		writer.writeKey("axes").write(":[");
		renderJsonTableMetaAxis0();
		writer.write(",");
		renderJsonTableMetaAxis1();
		writer.write("]");
	}

	/**
	 * Column-axis metadata: one hierarchy (tlen 1) with a null type, and the fixed text
	 * "dt-column" as both caption and unique name. It carries no data from the result.
	 */
	private void renderJsonTableMetaAxis0() {
		writer.write("{");
		writer.write("name", "0");
		writer.write(",");
		writer.write("tlen", 1);
		writer.write(",");
		writer.writeKey("h_type").write(":[").writeEnum(null).write("]");
		writer.write(",");
		writer.writeKey("h_caption").write(":[").writeString("dt-column").write("]");
		writer.write(",");
		writer.writeKey("h_un").write(":[").writeString("dt-column").write("]");
		writer.write("}");
	}

	private void renderJsonTableMetaAxis1() {
		writer.write("{");
		writer.write("name", "1");
		writer.write(",");
		writer.write("tlen", 1);
		writer.write(",");
		writer.writeKey("h_type").write(":[").writeEnum(null).write("]");
		writer.write(",");
		writer.writeKey("h_caption").write(":[").writeString("dt-row").write("]");
		writer.write(",");
		writer.writeKey("h_un").write(":[").writeString("dt-row").write("]");
		writer.write("}");
	}

	@Override
	protected void renderJsonTableMetaSlicer() {
		writer.writeKey("slicer").write(":{");
		writer.write("name", "slicer");
		writer.write(",");
		writer.write("tlen", 1);
		writer.write(",");
		writer.writeKey("h_type").write(":[").writeEnum(null).write("]");
		writer.write(",");
		writer.writeKey("h_caption").write(":[").writeString("dt-slicer").write("]");
		writer.write(",");
		writer.writeKey("h_un").write(":[").writeString("dt-slicer").write("]");
		writer.write("}");
	}

	// data

	@Override
	protected void renderJsonTableAxes() {
		writer.writeKey("axes").write(":[");
		renderJsonTableAxis0();
		writer.write(",");
		renderJsonTableAxis1();
		writer.write("]");
	}

	/**
	 * Column-axis data: len is the number of header identifiers and each identifier becomes one
	 * caption. For example, identifiers [A, B, C] give len 3 and caption ["A","B","C"].
	 */
	private void renderJsonTableAxis0() {
		OlapDrillthroughCollection collection = result.getCollection();
		OlapDrillthroughCollectionHeader header = collection.getHeader();
		List<String> colIdentifiers = header.getIdentifiers();

		writer.write("{"); // axis
		writer.write("name", "0");
		writer.write(",");
		writer.write("len", colIdentifiers.size());
		writer.write(",");
		writer.write("tlen", 1);
		writer.write(",");
		renderAxisProperty0(colIdentifiers, "caption", true);
		writer.write("}");
	}

	/**
	 * The comma goes before every entry except the first, so the array stays valid for any size,
	 * including empty. With write false each entry is null, which keeps the array length equal to
	 * the column count.
	 */
	private void renderAxisProperty0(List<String> colIdentifiers, String name, boolean write) {
		writer.writeKey(name).write(":[");
		for (int colIdx = 0; colIdx < colIdentifiers.size(); colIdx++) {
			String colIdentifier = colIdentifiers.get(colIdx);
			if (colIdx > 0) {
				writer.write(",");
			}
			if (write) {
				writer.writeString(colIdentifier);
			} else {
				writer.writeString(null);
			}
		}
		writer.write("]");
	}

	/**
	 * The row axis carries only len (the row count) and tlen, with no per-row captions, so rows
	 * are identified purely by position.
	 */
	private void renderJsonTableAxis1() {
		OlapDrillthroughCollection collection = result.getCollection();
		List<OlapDrillthroughCollectionRow> rows = collection.getRows();

		writer.write("{"); // axis
		writer.write("name", "1");
		writer.write(",");
		writer.write("len", rows.size());
		writer.write(",");
		writer.write("tlen", 1);
		writer.write("}");
	}

	@Override
	protected void renderJsonTableSlicer() {
		writer.writeKey("slicer").write(":{");
		writer.write("name", "slicer");
		writer.write(",");
		writer.write("len", 1);
		writer.write(",");
		writer.write("tlen", 1);
		writer.write(",");
		renderAxisPropertySlicer("caption", true);
		writer.write(",");
		renderAxisPropertySlicer("un", true);
		writer.write(",");
		renderAxisPropertySlicer("pun", false);
		writer.write(",");
		renderAxisPropertySlicer("lcaption", true);
		writer.write(",");
		renderAxisPropertySlicer("ld", 0);
		writer.write(",");
		renderAxisPropertySlicer("cc", 0);
		writer.write("}");
	}

	private void renderAxisPropertySlicer(String name, boolean write) {
		writer.writeKey(name).write(":[");
		if (write) {
			writer.writeString("slicer");
		} else {
			writer.writeString(null);
		}
		writer.write("]");
	}

	/**
	 * This int overload writes the number unquoted inside a one-element array, for example
	 * "ld":[0].
	 */
	private void renderAxisPropertySlicer(String name, int value) {
		writer.writeKey(name).write(":[");
		writer.writeInt(value);
		writer.write("]");
	}

	@Override
	protected void renderJsonTableCells() {
		OlapDrillthroughCollection collection = result.getCollection();
		List<OlapDrillthroughCollectionRow> rows = collection.getRows();

		writer.writeKey("cells").write(":{");
		writer.writeKey("VALUE").write(":[");
		for (int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
			if (rowIdx % 1_000 != 0) {
				context.assertNotCancelling("drillthrough");
			}
			OlapDrillthroughCollectionRow row = rows.get(rowIdx);
			List<OlapScalarEntity> rowData = row.getEntities();
			for (int colIdx = 0; colIdx < rowData.size(); colIdx++) {
				OlapScalarEntity value = rowData.get(colIdx);
				if ((colIdx > 0) || (rowIdx > 0)) {
					writer.write(",");
				}
				// Each scalar writes itself through this writer, so how a value appears in JSON is
				// decided by OlapScalarEntity.
				value.write(writer);
			}
		}
		writer.write("]");
		writer.write("}");
	}

	@Override
	protected void renderJsonTableQuery() {
		writer.writeKey("query").write(":{");
		OlapNameContext nameContext = result.getNameContext();
		OlapDrillthroughCollection collection = result.getCollection();
		List<CdStrPair> properties = GviJsonUtils.asCustomTableProperties(nameContext, collection);
		for (int ii = 0; ii < properties.size(); ii++) {
			CdStrPair property = properties.get(ii);
			if (ii > 0) {
				writer.write(",");
			}
			writer.write(property.fst, property.snd);
		}
		long ms = result.getExecutionTimeMS();
		// A negative execution time leaves out elapsedStatus. The comma is written only when a
		// property precedes it, so an empty property list yields {"elapsedStatus":"executed in
		// ..."}.
		if (ms > -1) {
			if (!properties.isEmpty()) {
				writer.write(",");
			}
			writer.write("elapsedStatus", "executed in " + CdTimeUtils.formatMillis(ms));
		}
		writer.write("}");
	}
}
