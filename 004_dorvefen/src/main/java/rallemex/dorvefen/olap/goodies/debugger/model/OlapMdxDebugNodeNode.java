/*
 * Debug node that wraps one GF evaluation node. Its kind predicates, title and MDX range come from
 * the wrapped node, and the evaluation outcome is stored as a constant result or a runtime
 * exception. When an exception is recorded, it takes precedence: the return type and value
 * describe the exception, and the extra info is empty.
 */
package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFAxisNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFSlicerNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFTupleNode;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugNodeNode extends OlapMdxDebugNode {
  private final GFNode node;
  /**
   * Fixed at construction; fixOnDemandNodes uses it to pick the nodes it moves into the on-demand
   * group.
   */
  private final boolean onDemand;
  private OlapEntity result;
  @Nullable
  private RuntimeException exception;

  public OlapMdxDebugNodeNode(OlapMdxDebugNodeCollector collector, OlapMdxDebugNode parentNode, GFNode node, boolean onDemand) {
    super(collector, parentNode);

    this.node = node;
    this.onDemand = onDemand;
  }

  @Override
  public boolean isAxis() {
    return node instanceof GFAxisNode;
  }

  @Override
  public boolean isSlicer() {
    return node instanceof GFSlicerNode;
  }

  @Override
  public boolean isTupleNode() {
    return node instanceof GFTupleNode;
  }

  @Override
  public boolean isOnDemand() {
    return onDemand;
  }

  public void addResult(OlapEntity result) {
    // Stores the constant form of the result, so a null result fails here.
    this.result = result.asConstant();
  }

  public void addError(RuntimeException exception) {
    this.exception = exception;
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    return node.toStringForDebugger();
  }

  @Override
  protected Range doGetRange() {
    // Builds a new Range from the wrapped node's location on each call; getRange skips this once
    // the range is invalidated.
    OlapInstrLocationRange instrRange = node.getLocationRange();
    return new Range(instrRange.mdxHash(), instrRange.from(), instrRange.to(), instrRange.lineNumber());
  }

  @Override
  public String getReturnType() {
    if (exception != null) {
      return asReturnType(exception);
    }
    return asReturnType(result);
  }

  @Override
  public String getReturnValueExtraInfo(OlapNameContext nameContext) {
    if (exception != null) {
      return "";
    }
    return asReturnValueExtraInfo(nameContext, result);
  }

  @Override
  public String getReturnValue(OlapNameContext nameContext) {
    if (exception != null) {
      return asReturnValue(exception);
    }
    return asReturnValue(nameContext, result);
  }

  @Override
  public String getArgumentInfo(OlapNameContext nameContext) {
    return "";
  }

  public String getNodeClassName() {
    return node.getClass().getSimpleName();
  }

  /**
   * Uses reference identity, not equals, to find the debug node of a given GF node.
   */
  public boolean matchNode(GFNode node) {
    return this.node == node;
  }

}
