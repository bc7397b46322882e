/*
 * Bounded memo of scalar values keyed by tuple, kept in three maps: calculated values, facts
 * values, and facts values for non-empty evaluation. One shared counter caps the number of puts
 * across all three maps at MAX_SIZE. Once it is reached, further puts are dropped without notice
 * until clear() resets everything. Values are stored through asConstant(). getValue and putValue
 * read and write the same two facts maps as getFactsValue and putFactsValue.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class GFMiniTupleEvaluatorCache {
    private static final int MAX_SIZE = 10000;
    private final Map<OlapTuple, OlapScalarEntity> calcValues = new HashMap<>();
    private final Map<OlapTuple, OlapScalarEntity> factsValues = new HashMap<>();
    private final Map<OlapTuple, OlapScalarEntity> factsValuesNE = new HashMap<>();
    /**
     * Counts put calls, not distinct keys: overwriting a key still adds one, so the cap can be
     * reached while the maps hold fewer than 10000 entries.
     */
    private int size;

    public void clear() {
        calcValues.clear();
        factsValues.clear();
        factsValuesNE.clear();
        size = 0;
    }

    @Nullable
    public OlapScalarEntity getCalcValue(OlapTuple miniTuple) {
        // A null result means not cached, either because it was never computed or because the put
        // came after the cap was reached.
        return calcValues.get(miniTuple);
    }

    public void putCalcValue(OlapTuple miniTuple, OlapScalarEntity value) {
        if(size < MAX_SIZE) {
            calcValues.put(miniTuple, value.asConstant());
            size++;
        }
    }

    @Nullable
    public OlapScalarEntity getFactsValue(boolean noEmptyEvaluation, OlapTuple miniTuple) {
        // A false flag selects the ordinary facts map and a true flag selects the non-empty one,
        // so the same tuple can hold two separate cached answers.
        if(!noEmptyEvaluation) {
            return factsValues.get(miniTuple);
        } else {
            return factsValuesNE.get(miniTuple);
        }
    }

    public void putFactsValue(boolean noEmptyEvaluation, OlapTuple miniTuple, OlapScalarEntity value) {
        if(size < MAX_SIZE) {
            if(!noEmptyEvaluation) {
                factsValues.put(miniTuple, value.asConstant());
            } else {
                factsValuesNE.put(miniTuple, value.asConstant());
            }
            size++;
        }
    }

    @Nullable
    public OlapScalarEntity getValue(boolean noEmptyEvaluation, OlapTuple miniTuple) {
        if(!noEmptyEvaluation) {
            return factsValues.get(miniTuple);
        } else {
            return factsValuesNE.get(miniTuple);
        }
    }

    public void putValue(boolean noEmptyEvaluation, OlapTuple miniTuple, OlapScalarEntity value) {
        if(size < MAX_SIZE) {
            if(!noEmptyEvaluation) {
                factsValues.put(miniTuple, value.asConstant());
            } else {
                factsValuesNE.put(miniTuple, value.asConstant());
            }
            size++;
        }
    }
}
