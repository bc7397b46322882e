package rallemex.dorvefen.olap.facts.column.columns;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactComparableList;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;

/**
 * Column of any comparable values (longs, shorts, Java objects, arrays) kept as objects.
 */
public class OlapComparableEntityFactColumn extends OlapComparableScalarEntityFactColumn<Comparable> {

    public OlapComparableEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        super(listFactory, id, valueInputType);
    }

    @Override
    protected IOlapFactComparableList createFactPaginatedList(IOlapFactListFactory listFactory) {
        // The list is handed this column, just as the string column hands itself to its list.
        return listFactory.createComparableList(this);
    }

    @Override
    protected Class<Comparable> getColumnType() {
        // Comparable is the element type, so any comparable object fits the column.
        return Comparable.class;
    }

    @Override
    public OlapScalarEntity getValuedForDrillthrough(int rowId) {
        // A null raw fact is a row without a value and drills through as empty.
        Comparable rawValue = getRawFact(rowId);
        if (rawValue == null) {
            return OlapEmptyEntity.INSTANCE;
        }
        // Conversion goes through the column's fact data type, not the value's own class.
        return factDataType.toScalarEntity(rawValue);
    }

    @Override
    protected void doSave(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // Only the fact list is written, so restore must read back exactly that list.
        facts.save(context, out);
    }

    @Override
    protected void doRestore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        facts.restore(context, in);
    }
}
