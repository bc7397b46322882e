/*
 * Provides a constant leaf lambda whose value is resolved once from the literal node and returned
 * unchanged on every evaluation.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.executors.set;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFLiteralNode;

public class GFLiteralLambda extends GFLambda {

    private final GFLiteralNode literal;
    private final OlapScalarEntity value;

    public GFLiteralLambda(GFLambdaContext context, GFLiteralNode literal) {
        super(context);
        this.literal = literal;
        OlapEntity entity = literal.getValue();
        // An MDX null literal becomes OlapEmptyEntity.INSTANCE; any other value is cast to a
        // scalar and throws ClassCastException if it is not one.
        if (entity.isMdxNull()) {
            value = OlapEmptyEntity.INSTANCE;
        } else {
            value = (OlapScalarEntity) entity;
        }
    }

    @Override
    protected OlapScalarEntity evaluate() {
        return value;
    }
}
