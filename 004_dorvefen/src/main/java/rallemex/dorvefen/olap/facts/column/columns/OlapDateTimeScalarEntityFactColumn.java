/*
 * Fact column for Joda LocalDateTime values, built on the comparable column base. It gets a
 * date-time list from the factory and keeps a typed reference to that list for backup and restore.
 * Drillthrough wraps each value in a date-time entity, or returns the empty entity for a null row.
 * Compare keys are not transformed here.
 */
package rallemex.dorvefen.olap.facts.column.columns;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactComparableList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactDateTimeList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;

import org.joda.time.LocalDateTime;

public class OlapDateTimeScalarEntityFactColumn extends OlapBaseDateScalarEntityFactColumn<LocalDateTime>
{
    /**
     * The same object as the inherited facts field, typed to reach save and restore.
     */
    private final IOlapFactDateTimeList myFacts;

    public OlapDateTimeScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType)
    {
        super(listFactory, id, valueInputType);
        // facts was created by createDateTimeList during construction, so this cast relies on that
        // factory method returning an IOlapFactDateTimeList.
        myFacts = (IOlapFactDateTimeList) facts;
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "datetime";
    }

    @Override
    protected IOlapFactComparableList createFactPaginatedList(IOlapFactListFactory listFactory)
    {
        return listFactory.createDateTimeList(this);
    }

    @Override
    protected Class<LocalDateTime> getColumnType() {
        return LocalDateTime.class;
    }

    @Override
    public OlapScalarEntity getValuedForDrillthrough(int rowId) {
        Comparable rawValue = getRawFact(rowId);
        // A null row becomes the empty entity, so the cast below runs only on stored values.
        if (rawValue == null) {
            return OlapEmptyEntity.INSTANCE;
        }
        return new OlapDateTimeEntity((LocalDateTime) rawValue);
    }

    @Override
    public int getSortOrder()
    {
        return 1;
    }

    @Override
    protected void doSave(N_BackupContext context, S_BackupOutputStream out) throws IOException
    {
        // Persistence goes directly to the list, so its save and restore formats must match each
        // other.
        myFacts.save(context, out);
    }

    @Override
    protected void doRestore(N_RestoreContext context, S_BackupInputStream in) throws IOException
    {
        myFacts.restore(context, in);
    }
}
