/*
 * Identifies a measure-group column by a hierarchy index and names it "HierarchyIdx:" followed by
 * that index, using the same text for errors, logs and toString. For example, index 3 gives
 * "HierarchyIdx:3". Asking it for a distinct-count transform copy throws a programming exception.
 */
package rallemex.dorvefen.olap.facts.column.columns;

import rallemex.common.exception.programming.CdProgrammingException;

public class OlapFactHierarchyIdxColumnId extends OlapFactMeasureColumnWithMeasureGroup
{
    private final int hierIdx;

    public OlapFactHierarchyIdxColumnId(String cubeName, String measureGroupName, int hierIdx)
    {
        super(cubeName, measureGroupName);
        this.hierIdx = hierIdx;
    }

    @Override
    public OlapFactMeasureColumnId copyForDistinctCountTransform()
    {
        throw new CdProgrammingException("internal error: should not be here");
    }

    @Override
    public String getColumnName()
    {
        return "HierarchyIdx:" + hierIdx;
    }

    @Override
    public String toStringForError()
    {
        return getColumnName();
    }

    @Override
    public String toStringForLogs()
    {
        return toStringForError();
    }

    @Override
    public String toString()
    {
        return toStringForError();
    }
}
