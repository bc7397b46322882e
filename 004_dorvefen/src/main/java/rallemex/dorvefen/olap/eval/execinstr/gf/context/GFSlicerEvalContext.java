package rallemex.dorvefen.olap.eval.execinstr.gf.context;

/**
 * GF context of the slicer (WHERE) evaluation.
 */
public class GFSlicerEvalContext extends GFContext {
    public GFSlicerEvalContext(OlapSlicerEvaluationContext context) {
        super(context);
    }
}
