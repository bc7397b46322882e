/*
 * Fact column for Joda LocalDate values, built on the comparable column base. It asks the factory
 * for a date list and keeps a typed reference to that list for backup and restore. For
 * drillthrough it wraps stored values as date entities. Compare keys given as LocalDateTime are
 * cut to their date before comparison.
 */
package rallemex.dorvefen.olap.facts.column.columns;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDateEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactComparableList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactDateList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapDateScalarEntityFactColumn extends OlapBaseDateScalarEntityFactColumn<LocalDate>
{
    /**
     * The same list object as the inherited facts field, typed to reach save and restore.
     */
    private final IOlapFactDateList myFacts;

    public OlapDateScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType)
    {
        super(listFactory, id, valueInputType);
        // facts was filled by createDateList during construction, so this cast relies on that
        // factory method returning an IOlapFactDateList.
        myFacts = (IOlapFactDateList) facts;
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "date";
    }

    @Override
    protected IOlapFactComparableList createFactPaginatedList(IOlapFactListFactory listFactory)
    {
        return listFactory.createDateList(this);
    }

    @Override
    protected Class<LocalDate> getColumnType() {
        return LocalDate.class;
    }

    @Override
    public OlapScalarEntity getValuedForDrillthrough(int rowId) {
        Comparable rawValue = getRawFact(rowId);
        // Null rows show in drillthrough as the empty entity, not as a null date.
        if (rawValue == null) {
            return OlapEmptyEntity.INSTANCE;
        }
        return new OlapDateEntity((LocalDate) rawValue);
    }

    @Override
    public int getSortOrder()
    {
        return 1;
    }

    @Override
    protected void doSave(N_BackupContext context, S_BackupOutputStream out) throws IOException
    {
        // Backup and restore go straight to the list, so the list's format defines what is saved.
        myFacts.save(context, out);
    }

    @Override
    protected void doRestore(N_RestoreContext context, S_BackupInputStream in) throws IOException
    {
        myFacts.restore(context, in);
    }

    @Override
    public Object transformValueForCompare(Comparable value)
    {
        if (value instanceof LocalDateTime) {
            // Dropping the time of day lets a date-time key match the stored date of the same day.
            return ((LocalDateTime) value).toLocalDate();
        }
        return value;
    }
}
