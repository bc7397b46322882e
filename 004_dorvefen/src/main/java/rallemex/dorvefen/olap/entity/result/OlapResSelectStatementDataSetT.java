package rallemex.dorvefen.olap.entity.result;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.StatusType;

import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectQueryInfo;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.result.slicer.OlapResSlicer;
import rallemex.dorvefen.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.dorvefen.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTable;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.OlapSerializedTidyResourceFactory;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.dorvefen.tidytable.MdxTidyTable;
import rallemex.dorvefen.tidytable.MdxTidyTableHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Result of a select statement requested as a tidy table (one row per cell, one column per
 * hierarchy and per cell property).
 */
public class OlapResSelectStatementDataSetT extends OlapResSelectStatementDataSet {
  /**
   * The maximum number of rows of the tidy table; null when not limited.
   */
  @Nullable
  private final Integer tidyMaxRowCount;

  public OlapResSelectStatementDataSetT(OlapMdxStatementExecutionContext context, String mdx, MdxSelectQueryInfo queryInfo, @Nullable String cubeName, @Nullable Date cubeLastUpdate, OlapResAxis[] axes, @Nullable OlapResSlicer slicer, @Nullable List<OlapMember> defaultMembers, @Nullable List<OlapMember> initialMembers, @Nullable OlapResCellData cells, @Nullable Integer tidyMaxRowCount) {
    super(context, mdx, queryInfo, cubeName, cubeLastUpdate, axes, slicer, defaultMembers, initialMembers, cells);
    this.tidyMaxRowCount = tidyMaxRowCount;
  }

  @Nullable
  public Integer getTidyMaxRowCount() {
    return tidyMaxRowCount;
  }

  private MdxTidyTable createTidyTable(@Nullable OlapResultStoreInformation info) {
    // A null maximum is passed on as no limit on the rows.
    MdxTidyTable table = new MdxTidyTableHelper(info, this, tidyMaxRowCount).create();
    // Every path of this class freezes the table before handing it to Gson or to the materializer.
    table.freeze();
    return table;
  }

  private static Gson createGson() {
    // A new Gson for each call; NaN and Infinity are written instead of making Gson throw.
    return new GsonBuilder().serializeSpecialFloatingPointValues().create();
  }

  /**
   * The GVI data source response: {version, status, reqId, table}.
   */
  public byte[] renderAsJson(IOlapCancellingContext context, DataSourceParameters dsParams, @Nullable OlapResultStoreInformation info) {
    Map<String, Object> wrapper = new HashMap<>();
    // Version and status are fixed; the status is always OK here.
    wrapper.put("version", "0.6");
    wrapper.put("status", StatusType.OK.lowerCaseString());
    String requestId = dsParams.getRequestId();
    // When the request has no id, the key is left out of the response.
    if (requestId != null) {
      wrapper.put("reqId", requestId);
    }
    wrapper.put("table", createTidyTable(info));
    // The whole response is held in memory as one string before conversion to UTF-8, unlike
    // serializeAsJson, which writes to a stream.
    return createGson().toJson(wrapper).getBytes(StandardCharsets.UTF_8);
  }

  /**
   * The tidy table as JSON.
   */
  public IOlapSerializedTidyResource serializeAsJson(OlapEngineRequestContext context, @Nullable OlapResultStoreInformation info) throws IOException {
    // Built before the resource is created, so errors while building are thrown from this method.
    MdxTidyTable table = createTidyTable(info);
    return OlapSerializedTidyResourceFactory.create(OlapSerializedTidyResourceFactory.Prefix.mdx, context, out -> {
      Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
      createGson().toJson(table, writer);
      // Flush only: closing the writer would also close out.
      writer.flush();
    });
  }

  /**
   * The tidy table with its values copied (e.g. for the debugger).
   */
  public OlapResMdxTidyMaterializedTable materialize(boolean json) {
    // No result store information is passed, so the table is built without it.
    return new OlapResMdxTidyTable(this, createTidyTable(null)).materialize(json);
  }

  @Override
  public String getKind() {
    return "select-tidy";
  }

  @Override
  public String toString() {
    return "SELECT-TIDY-RESULT";
  }
}
