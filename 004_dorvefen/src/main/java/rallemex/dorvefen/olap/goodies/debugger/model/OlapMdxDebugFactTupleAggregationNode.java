package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;


import org.jetbrains.annotations.Nullable;

/**
 * The aggregation of the facts of a tuple.
 */
public class OlapMdxDebugFactTupleAggregationNode extends OlapMdxDebugNode {
  private final GFFactsEvalTuple tuple;
  @Nullable
  private OlapScalarEntity value;
  @Nullable
  private RuntimeException error;

  public OlapMdxDebugFactTupleAggregationNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent, GFFactsEvalTuple tuple) {
    super(collector, parent);
    this.tuple = tuple;
  }

  public void setValue(OlapScalarEntity value) {
    this.value = value;
  }

  public void setError(RuntimeException error) {
    this.error = error;
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    // Same form as the per-measure aggregation title but without a measure name.
    return "Facts " + tuple.getOlapTuple().toStringForDebugger();
  }

  /**
   * The error, when set, takes precedence over the value in both the type and the value shown.
   */
  @Override
  public String getReturnType() {
    return error != null ? asReturnType(error) : asReturnType(value);
  }

  @Override
  public String getReturnValue(OlapNameContext nameContext) {
    return error != null ? asReturnValue(error) : asReturnValue(nameContext, value);
  }
}
