/*
 * Holds per-tuple state for lambda evaluation: the tuple it was built for, an evaluator created
 * lazily on first request, and a value the caller stores. computeEvaluatorIfAbsent calls the
 * supplier at most once while it returns non-null, and value() must be called only after setValue
 * has been given a non-null value, or it throws.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.lambda.GFFastSetEvaluator;

import java.util.function.Supplier;

public class GFLambdaTupleLogic {
    private final OlapTuple tuple;
    private GFFastSetEvaluator evaluator;
    private OlapScalarEntity value;

    public GFLambdaTupleLogic(OlapTuple tuple) {
        this.tuple = tuple;
    }

    public OlapTuple tuple() {
        return tuple;
    }

    public boolean isSameAs(OlapTuple tuple) {
        boolean same = this.tuple.equals(tuple);
        return same;
    }

    public GFFastSetEvaluator computeEvaluatorIfAbsent(Supplier<GFFastSetEvaluator> supplier) {
        // A supplier that returns null leaves the field null, so the next call asks the supplier
        // again.
        if(evaluator == null) {
            evaluator = supplier.get();
        }
        return evaluator;
    }

    public void setValue(OlapScalarEntity value) {
        this.value = value;
    }

    public OlapScalarEntity value() {
        if(value == null) {
            throw new RuntimeException("internal error: missing tuple value");
        } else {
            return value;
        }
    }
}
