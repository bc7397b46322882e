/*
 * Turns a drill-through data set into an MdxDrillthroughTidyTable. Each header identifier becomes
 * one column. Each row's entities are appended to the column at the same index until the row cap
 * is hit. Every column then has its type inferred, is compacted and frozen, and the table factory
 * receives the columns with the kept row count, the cap and the truncation flag.
 */
package rallemex.dorvefen.tidytable.drillthrough;

import rallemex.dorvefen.olap.entity.result.OlapResDrillthroughStatementDataSet;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughCollection;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughCollectionHeader;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughCollectionRow;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class MdxDrillthroughTidyTableHelper {

    private final OlapResultStoreInformation info;
    private final OlapResDrillthroughStatementDataSet data;

    /**
     * If not null, caps the max row count of the data set.
     */
    @Nullable private final Integer tidyMaxRowCountPP;

    /**
     * No store information and no row cap here, so only the data set's own cap limits the rows.
     */
    public MdxDrillthroughTidyTableHelper(OlapResDrillthroughStatementDataSet data) {
        this(null, data, null);
    }

    public MdxDrillthroughTidyTableHelper(@Nullable OlapResultStoreInformation info, OlapResDrillthroughStatementDataSet data, @Nullable Integer tidyMaxRowCountPP) {
        this.info = info;
        this.data = data;
        this.tidyMaxRowCountPP = tidyMaxRowCountPP;
    }

    public MdxDrillthroughTidyTable create(boolean json) {
        final List<MdxDrillthroughTidyTableColumn> tidyColumns = new ArrayList<>();
        // The effective cap is the smaller of the two caps, for example a data set cap of 1000 and
        // a constructor cap of 500 give 500, and both null give Integer.MAX_VALUE.
        final int tidyMaxRowCount = fixMaxRowCount(data.getTidyMaxRowCount());
        // Starts from the data set's own flag, so a truncation reported by the data set is kept
        // even when every row here fits under the cap.
        boolean tidyMaxRowCountReached = fixMaxRowCountReached(data.getTidyMaxRowCountReached());
        int rowCount = 0;

        final OlapDrillthroughCollection collection = data.getCollection();

        // With no collection the table has no columns and a row count of 0, but it still carries
        // the cap and the flag.
        if (collection != null) {
            final OlapDrillthroughCollectionHeader header = collection.getHeader();
            final List<String> identifiers = header.getIdentifiers();

            for(String identifier : identifiers) {
                tidyColumns.add(new MdxDrillthroughTidyTableColumn(identifier));
            }

            final List<OlapDrillthroughCollectionRow> rows = collection.getRows();

            for(int rr = 0; rr < rows.size(); rr++) {
                // rr counts rows already kept: with a cap of 2, rows 0 and 1 are copied and rr = 2
                // sets the flag, so the flag is only raised when rows exceed the cap.
                if (rr >= tidyMaxRowCount) {
                    // too many rows
                    tidyMaxRowCountReached = true;
                    break;
                }

                OlapDrillthroughCollectionRow row = rows.get(rr);
                final List<OlapScalarEntity> entities = row.getEntities();

                for(int cc = 0; cc < entities.size(); cc++) {
                    OlapScalarEntity<?> entity = entities.get(cc);
                    // Cells are matched to columns by position, so each row must have no more
                    // entities than the header has identifiers.
                    MdxDrillthroughTidyTableColumn column = tidyColumns.get(cc);

                    column.addScalarEntity(entity);
                }

                rowCount++;
            }

            // finish columns: infer type, compact and freeze
            for(MdxDrillthroughTidyTableColumn tidyColumn : tidyColumns) {
                // This runs only after every kept row has been added, so the inferred type
                // reflects all of the column's values.
                tidyColumn.inferType();
                tidyColumn.compact();
                tidyColumn.freeze();
            }
        }

        return MdxDrillthroughTidyTable.create(json,tidyColumns,rowCount,tidyMaxRowCount,tidyMaxRowCountReached);
    }

    /**
     * A null on either side means no limit from that side.
     */
    private int fixMaxRowCount(@Nullable Integer tidyMaxRowCount) {
        int tidyMaxRowCountPP_ = tidyMaxRowCountPP != null ? tidyMaxRowCountPP : Integer.MAX_VALUE;
        int tidyMaxRowCount_ = tidyMaxRowCount != null ? tidyMaxRowCount : Integer.MAX_VALUE;

        return Math.min(tidyMaxRowCountPP_, tidyMaxRowCount_);
    }

    /**
     * A missing flag is read as not truncated.
     */
    private boolean fixMaxRowCountReached(@Nullable Boolean tidyMaxRowCountReached) {
        if (tidyMaxRowCountReached == null) {
            return false;
        }

        return tidyMaxRowCountReached;
    }
}
