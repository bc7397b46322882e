package rallemex.dorvefen.olap.eval.method;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;

import java.util.function.Consumer;

/**
 * Executes a method call (or field read) once its argument nodes are known.
 */
public abstract class OlapGenericObjectMethodHelper {
    /**
     * Subclasses read the argument nodes here, so addGFNodes must have been called first.
     */
    public abstract OlapEntity execute(GFContext context, GFTupleEvaluator cache);

    /**
     * The argument nodes, set once when the evaluation tree is built.
     */
    public abstract void addGFNodes(GFNode[] gfArgs);

    /**
     * Visits the argument nodes given to addGFNodes.
     */
    public abstract void forEachNode(Consumer<GFNode> consumer, boolean recursive);

    public abstract String toStringForDebugger();
}
