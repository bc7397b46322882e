/*
 * Holds a materialized result table so that Gson can serialize it. The constructor fixes the row
 * counts, the paging flag and the query map. addStep nests further tables by step number, and the
 * two render methods turn the whole object graph into JSON. Gson reads fields directly, so every
 * instance field becomes part of the output, including subclass fields and the nested steps.
 * setNaN walks the nested steps, while subclasses supply the columns and an optional cell error.
 */
package rallemex.dorvefen.olap.entity.result.tidy.debug;

import com.google.gson.GsonBuilder;
import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.StatusType;

import rallemex.common.collection.CdStrPair;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.olap.entity.result.tidy.TidyTableClassID;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class OlapResTidyMaterializedTable<COL extends OlapResTidyMaterializedTableColumn> {
  /**
   * Stored as the enum constant's name, so Gson writes it as a plain string field.
   */
  private final String                    classID;
  protected final int                     rowCount;
  protected final int                     tidyMaxRowCount;
  protected final boolean                 tidyMaxRowCountReached;
  private final boolean                   withPaging;
  private final Map<String, Object>       query;
  /**
   * Stays null until the first addStep. Gson skips null fields by default, so a table without
   * steps emits no steps key.
   */
  private @Nullable Map<Integer, OlapResTidyMaterializedTable<?>> steps;

  public OlapResTidyMaterializedTable(TidyTableClassID classID,
                                      Map<String, Object> query,
                                      int rowCount,
                                      int tidyMaxRowCount,
                                      boolean tidyMaxRowCountReached,
                                      boolean withPaging) {
    this.classID                = classID.name();
    this.rowCount               = rowCount;
    this.tidyMaxRowCount        = tidyMaxRowCount;
    this.tidyMaxRowCountReached = tidyMaxRowCountReached;
    this.withPaging             = withPaging;
    this.query                  = query;
  }

  public void setNaN() {
    // Only the nested step tables are visited here, and each one applies its own setNaN in turn.
    if (steps != null) {
      for (OlapResTidyMaterializedTable<?> step : steps.values()) {
        step.setNaN();
      }
    }
  }

  public int getTidyMaxRowCount() {
    return tidyMaxRowCount;
  }

  public boolean isTidyMaxRowCountReached() {
    return tidyMaxRowCountReached;
  }

  public boolean isWithPaging() {
    return withPaging;
  }

  public abstract @Nullable OlapResMdxTidyMaterializedTableCellError getCellError();

  public abstract List<COL> getColumns();

  /**
   * A repeated step number replaces the table stored earlier under that number.
   */
  public void addStep(int step, OlapResTidyMaterializedTable<? extends OlapResTidyMaterializedTableColumn> table) {
    if (steps == null) {
      steps = new HashMap<>();
    }

    steps.put(step, table);
  }

  /**
   * Writes into the map handed to the constructor, so the caller's map sees the new key as well,
   * and an existing key is overwritten.
   */
  public void addCacheProperty(String key, Object value) {
    query.put(key, value);
  }

  public void addCacheProperties(List<CdStrPair> properties) {
    for (CdStrPair info : properties) {
      addCacheProperty(info.fst, info.snd);
    }
  }

  public byte[] renderAsJson(IOlapCancellingContext context,
                             DataSourceParameters dsParams) {
    Map<String, Object> wrapper = new HashMap<>();

    // The wrapper carries the version, status, optional reqId and the table itself, giving one
    // JSON object per response.
    wrapper.put("version", "0.6");
    wrapper.put("status",  StatusType.OK.lowerCaseString());

    String requestId = dsParams.getRequestId();

    if (requestId != null) {
      wrapper.put("reqId", requestId);
    }

    wrapper.put("table", this);

    // Special floating point values are enabled because Gson otherwise rejects NaN and infinite
    // doubles.
    String  json     = new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(wrapper);
    byte [] response = json.getBytes(StandardCharsets.UTF_8);

    return response;
  }

  public String serializeAsJson(IOlapCancellingContext context) {
    // This builder leaves special floating point values off, so a NaN or infinite double in any
    // field makes Gson throw here.
    String json = new GsonBuilder().create().toJson(this);

    return json;
  }
}
