/*
 * Collects, for one MDX result, the tidy tables that successive post-processing steps produce,
 * keyed by step number, together with string copies of the raw result's schema, cube, cell error
 * and row figures. The constructor takes a snapshot of the raw table, and addToResult then records
 * each step's table. Both materialize and serializeTable treat the highest step number as the
 * final table and give every lower step to it as an attached intermediate. serializeAsJson wraps
 * serializeTable in a streaming UTF-8 JSON writer. At least one step must be added before either
 * path runs, because both read the last entry of the sorted step list.
 */
package rallemex.dorvefen.olap.eval.select.tidypostprocessor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import rallemex.common.collection.CdStrPair;
import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.dorvefen.olap.entity.result.tidy.OlapResTidyTable;
import rallemex.dorvefen.olap.entity.result.tidy.debug.OlapResTidyMaterializedTable;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.dorvefen.olap.entity.result.tidy.serialize.OlapSerializedTidyResourceFactory;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class OlapPostProcessedMdxResult {

    private final String schemaName;
    private final String cubeName;

    @Nullable
    private final OlapException cellError;

    /**
     * The count fields are kept as strings; the constructor turns the two tidy limits into strings
     * by concatenation, so a limit of 500 becomes "500" and a reached flag of true becomes "true".
     */
    private final String logCellCount;
    private final String logAxesTupleCount;
    private final String logRowCount;
    private final String maxRowCount;
    private final String maxRowCountReached;

    /**
     * The HashMap keeps no order, so every reader sorts the keys before it picks the last step.
     */
    private final Map<Integer, OlapResTidyTable> tables = new HashMap<>();

    public OlapPostProcessedMdxResult(OlapResMdxTidyTable rawMdxResult) {
        this.schemaName = rawMdxResult.getSchemaName();
        this.cubeName = rawMdxResult.getCubeName();
        this.cellError = rawMdxResult.getCellError();
        this.logCellCount = rawMdxResult.logCellCount();
        this.logAxesTupleCount = rawMdxResult.logAxesTupleCount();
        this.logRowCount = rawMdxResult.logRowCount();
        this.maxRowCount = "" + rawMdxResult.getTidyMaxRowCount();
        this.maxRowCountReached = "" + rawMdxResult.isTidyMaxRowCountReached();
    }

    /**
     * put replaces any table already stored under the same step, so the last call for a step wins.
     */
    public void addToResult(int step, OlapResTidyTable table) {
        tables.put(step, table);
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getCubeName() {
        return cubeName;
    }

    @Nullable
    public OlapException getCellError() {
        return cellError;
    }

    public String logCellCount() {
        return logCellCount;
    }

    public String logAxesTupleCount() {
        return logAxesTupleCount;
    }

    public String logRowCount() {
        return logRowCount;
    }

    public String getTidyMaxRowCount() {
        return maxRowCount;
    }

    public String isTidyMaxRowCountReached() {
        return maxRowCountReached;
    }

    /**
     * Materializes the highest step as the main table, adds cache properties when store
     * information is given, and then attaches every lower step in ascending order; for steps {0,
     * 2, 5}, step 5 becomes the result and steps 0 and 2 are added to it.
     */
    public OlapResTidyMaterializedTable<?> materialize(boolean json, @Nullable OlapResultStoreInformation info) {
        List<Integer> steps = tables.keySet().stream().sorted().toList();
        // With no steps, steps.size() - 1 is -1 and get throws IndexOutOfBoundsException.
        Integer lastStep = steps.get(steps.size() - 1);

        OlapResTidyTable<?> lastStepTable = tables.get(lastStep);
        OlapResTidyMaterializedTable<?> materialized = lastStepTable.materialize(json);

        if (info != null) {
            List<CdStrPair> cacheProperties = new ArrayList<>();
            info.createQueryProperties(cacheProperties);
            materialized.addCacheProperties(cacheProperties);
        }

        // The loop stops before the last index because that step is already the main table.
        for (int ii = 0; ii < steps.size() - 1; ii++) {
            int step = steps.get(ii);

            OlapResTidyTable<?> stepTable = tables.get(step);
            OlapResTidyMaterializedTable<?> table = stepTable.materialize(json);
            materialized.addStep(step, table);
        }
        return materialized;
    }

    /**
     * Hands the factory a callback under the mdx prefix that streams the result. The callback uses
     * a lenient JsonWriter and a Gson that allows NaN and infinite values, and it calls
     * serializeTable with json true and flat false.
     */
    public IOlapSerializedTidyResource serializeAsJson(
            OlapEngineRequestContext context,
            @Nullable OlapResultStoreInformation info) throws IOException {

        return OlapSerializedTidyResourceFactory.create(
                OlapSerializedTidyResourceFactory.Prefix.mdx,
                context,
                (out) -> {
                    JsonWriter w = new JsonWriter(new BufferedWriter(new OutputStreamWriter(
                            out,
                            StandardCharsets.UTF_8)));
                    GsonBuilder gsonB = new GsonBuilder();
                    w.setLenient(true);
                    gsonB.serializeSpecialFloatingPointValues();
                    Gson g = gsonB.create();

                    serializeTable(w, g, context, true, false, info);
                    // Closing the writer flushes the BufferedWriter; without it, buffered output
                    // would not reach the stream.
                    w.close();
                });
    }

    /**
     * Splits the steps into the highest one and a map of all the others, then lets the highest
     * step's table write itself with those intermediates.
     */
    public void serializeTable(
            JsonWriter w,
            Gson g,
            OlapEngineRequestContext context,
            boolean json,
            boolean flat,
            @Nullable OlapResultStoreInformation info) throws IOException {

        List<Integer> stepIndices = tables.keySet().stream().sorted().toList();
        int lastStepIndex = stepIndices.get(stepIndices.size() - 1);
        OlapResTidyTable<?> lastStep = tables.get(lastStepIndex);

        // This map never contains the last step, which is passed separately as the receiver.
        Map<Integer, OlapResTidyTable<?>> steps = new HashMap<>();

        for (int ii = 0; ii < stepIndices.size() - 1; ii++) {
            int step = stepIndices.get(ii);
            steps.put(step, tables.get(step));
        }

        lastStep.serializeTable(w, g, context, json, flat, info, steps);
    }
}
