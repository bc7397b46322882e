/*
 * Describes one result axis: whether it is laid out as columns, its number, its optional role, its
 * hierarchy count and length. It also collects the tuple indexes seen on it, recording only calls
 * with hierarchy index 0. As a result, each tuple is listed once even when visited once per
 * hierarchy: calls (0,5) and (1,5) store just [5].
 */
package rallemex.dorvefen.tidytable;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxTidyTableAxis {

    private final boolean asColumns;
    private final int axis;
    @Nullable
    private final String role;
    private final int hierarchyCount;
    private final int length;
    private final boolean hasNonEmpty;
    private final List<Integer> content = new ArrayList<>();


    public MdxTidyTableAxis(boolean asColumns, int axis, @Nullable String role, int hierarchyCount, int length, boolean hasNonEmpty) {
        this.asColumns = asColumns;
        this.axis = axis;
        this.role = role;
        this.hierarchyCount = hierarchyCount;
        this.length = length;
        this.hasNonEmpty = hasNonEmpty;
    }

    public void addContent(int hierarchyIndex, int tupleIndex) {
        if (hierarchyIndex == 0) {
            content.add(tupleIndex);
        }
    }

    /**
     * Returns the live list, so callers see later additions.
     */
    public List<Integer> getContent() {
        return content;
    }
}
