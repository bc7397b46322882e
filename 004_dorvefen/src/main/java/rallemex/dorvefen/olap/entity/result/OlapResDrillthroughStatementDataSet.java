package rallemex.dorvefen.olap.entity.result;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import rallemex.common.babylon.CdBabylonService;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptInfo;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.OlapSerializedTidyResourceFactory;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughCollection;
import rallemex.dorvefen.tidytable.drillthrough.MdxDrillthroughTidyTable;
import rallemex.dorvefen.tidytable.drillthrough.MdxDrillthroughTidyTableHelper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

/**
 * Result of a DRILLTHROUGH statement: the facts rows.
 */
public class OlapResDrillthroughStatementDataSet extends OlapResStatementDataSet<Object> {
  private final OlapDrillthroughCollection collection;
  private final OlapNameContext nameContext;
  private final OlapBabylonService babylonService;
  private final long executionTimeMS;
  @Nullable
  private final Integer tidyMaxRowCount;
  @Nullable
  private final Boolean tidyMaxRowCountReached;

  public OlapResDrillthroughStatementDataSet(String schemaName, String mdx, OlapDrillthroughCollection collection, OlapNameContext nameContext, OlapBabylonService babylonService, long executionTimeMS, @Nullable Integer tidyMaxRowCount, @Nullable Boolean tidyMaxRowCountReached) {
    super(schemaName, mdx);
    this.collection = collection;
    this.nameContext = nameContext;
    this.babylonService = babylonService;
    this.executionTimeMS = executionTimeMS;
    this.tidyMaxRowCount = tidyMaxRowCount;
    this.tidyMaxRowCountReached = tidyMaxRowCountReached;
  }

  public OlapDrillthroughCollection getCollection() {
    return collection;
  }

  @Override
  public OlapNameContext getNameContext() {
    return nameContext;
  }

  public OlapBabylonService getBabylonService() {
    return babylonService;
  }

  /**
   * -1 when not measured.
   */
  public long getExecutionTimeMS() {
    return executionTimeMS;
  }

  /**
   * The maximum number of rows of the tidy table; null when not limited.
   */
  @Nullable
  public Integer getTidyMaxRowCount() {
    return tidyMaxRowCount;
  }

  /**
   * Whether rows were dropped because of the maximum; null when not known.
   */
  @Nullable
  public Boolean getTidyMaxRowCountReached() {
    return tidyMaxRowCountReached;
  }

  /**
   * The rows as a JSON tidy table.
   */
  public IOlapSerializedTidyResource serializeAsJson(OlapEngineRequestContext context, @Nullable OlapResultStoreInformation info) throws IOException {
    // The table is built before the resource is created, so errors while building it are thrown
    // from this method and not while writing.
    MdxDrillthroughTidyTable table = new MdxDrillthroughTidyTableHelper(info, this, null).create(true);
    return OlapSerializedTidyResourceFactory.create(OlapSerializedTidyResourceFactory.Prefix.mdx, context, out -> {
      // Special floating point values (NaN, Infinity) are written as they are; by default Gson
      // throws on such doubles.
      Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
      // UTF-8 is fixed rather than the platform charset, so the bytes written do not depend on the
      // host.
      Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
      gson.toJson(table, writer);
      // Flush only: closing the writer would also close out, which is left open for whoever
      // supplied it.
      writer.flush();
    });
  }

  @Override
  public String getKind() {
    return "drillthrough";
  }

  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon) {
    // Rows are not counted for the script report; the details are a fixed placeholder.
    return new OlapResScriptInfo("drillthrough", "...");
  }

  @Override
  public String toString() {
    return "DRILLTHROUGH-RESULT";
  }
}
