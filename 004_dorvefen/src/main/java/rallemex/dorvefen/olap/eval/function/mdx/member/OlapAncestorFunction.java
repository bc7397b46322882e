package rallemex.dorvefen.olap.eval.function.mdx.member;

import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;

/**
 * Ancestor(member, level | distance): the ancestor member, MDX null when there is none.
 */
public class OlapAncestorFunction extends OlapAbstractAncestorFunction {
    public static final String NAME = "Ancestor";

    public OlapAncestorFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // The cast holds for members and the MDX null. It relies on the type-mismatch path also
        // returning a non-scalar entity or throwing.
        return (OlapNonScalarEntity) doEvalAncestorForCluster(context, args);
    }
}
