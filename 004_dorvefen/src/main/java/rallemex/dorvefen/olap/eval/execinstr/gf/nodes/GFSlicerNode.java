package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import java.util.function.Consumer;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

/**
 * Node of the slicer (WHERE) expression: its content as a set.
 */
public class GFSlicerNode extends GFNode {
    private final OlapInstr instr;
    private final GFNode content;

    public GFSlicerNode(OlapInstr instr, GFNode content) {
        // The slicer node is never marked for value evaluation, because its content is only
        // consumed as a set.
        super(false);
        this.instr = instr;
        this.content = content;
    }

    @Override
    public OlapInstrLocationRange getLocationRange() {
        return instr.getLocationRange();
    }

    @Override
    public String getMdxForDrillthrough() {
        return instr.getMdxForDrillthrough();
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        // The dimensionality is that of the content, which is only converted to a set.
        return content.getTupleDimensionality();
    }

    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        super.forEachNode(consumer);
        content.forEachNode(consumer);
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        final OlapEntity slicer = content.execute(context, evaluator);
        // An MDX null slicer becomes the empty set instead of raising an error.
        if (slicer.isMdxNull())
            return OlapSetFactory.empty();
        if (slicer.isToSetApplicable(context))
            return slicer.toSet(context);
        // Content that cannot be converted to a set throws TYPE_MISMATCH with "slicer" as the
        // expected type.
        return (OlapEntity) onTypeMismatchError(context, "slicer", slicer.getFriendlyTypeName());
    }

    @Override
    public String toStringForDebugger() {
        // This is a fixed label, since the slicer has no instruction text of its own here.
        return "WHERE";
    }
}
