package rallemex.dorvefen.olap.facts.column.columns;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.olap.entity.level.OlapLevel;

/**
 * Id of the column holding one part (keyIdx) of the member keys of a level.
 */
public class OlapFactMemberKeyColumnId implements IOlapFactColumnId {

    private final OlapLevel level;
    private final int keyIdx;

    public OlapFactMemberKeyColumnId(OlapLevel level, int keyIdx) {
        this.level = level;
        this.keyIdx = keyIdx;
    }

    @Override
    public String getColumnName() {
        // Example: key part 1 of level L is named "L:key1", while the same level's name column is
        // just "L".
        return level.getNameX() + ":key" + keyIdx;
    }

    @Override
    public OlapFactMeasureColumnId copyForDistinctCountTransform() {
        // Member key columns are never turned into distinct-count measures, so reaching this is a
        // programming error.
        throw new CdProgrammingException("internal error: should not be here");
    }

    @Override
    public String toStringForError() {
        return "[level:" + level.getNameX() + "] [key:" + keyIdx + "]";
    }

    @Override
    public String toStringForLogs() {
        return toStringForError();
    }

    @Override
    public String toString() {
        return toStringForError();
    }
}
