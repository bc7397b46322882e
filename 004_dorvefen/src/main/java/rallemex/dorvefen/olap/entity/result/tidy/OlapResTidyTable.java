package rallemex.dorvefen.olap.entity.result.tidy;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.result.tidy.debug.OlapResTidyMaterializedTable;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A tidy table of a result (the MDX one or one produced by a post-processing step).
 *
 * @param <COL> the type of its columns
 */
public abstract class OlapResTidyTable<COL> extends OlapResSerializableTidyTable {
  /**
   * The table as kept in memory (e.g. for the result caches or the debugger).
   */
  public abstract OlapResTidyMaterializedTable<?> materialize(boolean json);

  /**
   * Writes the table (with the tables of the previous steps when this is the last step).
   */
  public abstract void serializeTable(JsonWriter w, Gson g, OlapEngineRequestContext context, boolean json, boolean flat, @Nullable OlapResultStoreInformation info, Map<Integer, OlapResTidyTable<?>> steps) throws IOException;
}
