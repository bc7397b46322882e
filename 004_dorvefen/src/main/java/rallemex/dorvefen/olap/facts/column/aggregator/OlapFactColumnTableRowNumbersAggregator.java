/*
 * Groups row numbers by fact page. aggregateFactPage selects the list for a page, creating it if
 * needed, and each later long aggregate appends to that current list as an int. A page must
 * therefore be announced before its rows are fed in. Double input is rejected with a programming
 * exception. The result is empty only when every page's list is empty; otherwise the whole map is
 * handed to the entity.
 */
package rallemex.dorvefen.olap.facts.column.aggregator;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapTableRowNumbersEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

import gnu.trove.TIntArrayList;

import java.util.HashMap;

public final class OlapFactColumnTableRowNumbersAggregator extends OlapScalarEntityFactColumn.Aggregator {

    private final HashMap<N_FactPage, TIntArrayList> map = new HashMap<>();

    private TIntArrayList currentArrayList;

    @Override
    public void aggregateFactPage(N_FactPage page) {
        // Announcing the same page again reuses its existing list, so rows accumulate across
        // calls.
        currentArrayList = map.computeIfAbsent(page, nFactPage -> new TIntArrayList());
    }

    @Override
    public void aggregate(double value) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public void aggregate(long value) {
        // The cast keeps only the low 32 bits, so row numbers must fit in an int.
        currentArrayList.add((int) value);
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        // Pages announced without any rows leave empty lists, and those lists stay in the map that
        // is handed on.
        return map.values().stream().filter(rows -> !rows.isEmpty()).findAny().isEmpty()? OlapEmptyEntity.INSTANCE
                : new OlapTableRowNumbersEntity(map);
    }
}
