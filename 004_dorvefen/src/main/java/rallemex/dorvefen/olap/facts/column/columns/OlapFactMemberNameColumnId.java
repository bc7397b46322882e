package rallemex.dorvefen.olap.facts.column.columns;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.olap.entity.level.OlapLevel;

/**
 * Id of the column holding the member names of a level.
 */
public class OlapFactMemberNameColumnId implements IOlapFactColumnId {

    private final OlapLevel level;

    public OlapFactMemberNameColumnId(OlapLevel level) {
        this.level = level;
    }

    @Override
    public String getColumnName() {
        // This is the bare level name, whereas key columns append ":key" and the key index.
        return level.getNameX();
    }

    @Override
    public OlapFactMeasureColumnId copyForDistinctCountTransform() {
        // Member name columns are never turned into distinct-count measures, so reaching this is a
        // programming error.
        throw new CdProgrammingException("internal error: should not be here");
    }

    @Override
    public String toStringForError() {
        return "[level:" + level.getNameX() + "] [names]";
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
