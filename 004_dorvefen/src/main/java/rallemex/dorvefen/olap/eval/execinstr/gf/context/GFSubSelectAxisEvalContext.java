package rallemex.dorvefen.olap.eval.execinstr.gf.context;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.result.slicer.OlapResSlicer;
import rallemex.dorvefen.olap.eval.select.context.OlapSubSelectAxisEvaluationContext;

/**
 * GF context of an axis of a sub-select; the default members come from its slicer.
 */
public class GFSubSelectAxisEvalContext extends GFAxisEvalContext {
    /**
     * May be null; it is kept as given and never replaced, so callers of getSlicer must handle
     * null.
     */
    @Nullable
    private final OlapResSlicer slicer;

    public GFSubSelectAxisEvalContext(OlapSubSelectAxisEvaluationContext context, @Nullable OlapResSlicer slicer) {
        super(context);
        this.slicer = slicer;
    }

    @Nullable
    public OlapResSlicer getSlicer() {
        return slicer;
    }
}
