/*
 * Base for MDX tidy-table columns: it passes the axis role up to TidyTableColumn and keeps the
 * axis info, and each subclass fills itself in populate, called per cell position.
 */
package rallemex.dorvefen.tidytable;

import rallemex.dorvefen.olap.entity.result.tidy.TidyTableClassID;

public abstract class MdxTidyTableColumn extends TidyTableColumn {

    protected final MdxTidyTableColumnAxisInfo axis;


    public MdxTidyTableColumn(TidyTableClassID classID, MdxTidyTableColumnAxisInfo axis, TidyTableNameCaption name) {
        super(classID, axis.getRole(), name);

        this.axis = axis;
    }

    public abstract void populate(MdxTidyTableHelper helper, int[] Si);
}
