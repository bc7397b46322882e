package rallemex.dorvefen.builder.model.builders;

/**
 * Listener building nothing: makes a table be read (e.g. an incremental load trigger table) while
 * its rows are ignored.
 */
public class OlapBuilderNopDataTableListener extends OlapBuilderAbstractTableListener
{
    /**
     * Returning true makes the table read along with the fact tables, even though none of its rows
     * is used.
     */
    @Override
    public boolean isForFactBuilding()
    {
        return true;
    }
}
