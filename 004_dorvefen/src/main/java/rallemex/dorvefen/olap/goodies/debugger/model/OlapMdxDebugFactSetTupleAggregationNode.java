package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;


import org.jetbrains.annotations.Nullable;

/**
 * The aggregation of the facts of a measure for a tuple of a set.
 */
public class OlapMdxDebugFactSetTupleAggregationNode extends OlapMdxDebugNode {
  private final OlapMeasureMember measure;
  private final GFFactsEvalTuple tuple;
  @Nullable
  private OlapScalarEntity value;
  @Nullable
  private RuntimeException error;

  public OlapMdxDebugFactSetTupleAggregationNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent, OlapMeasureMember measure, GFFactsEvalTuple tuple) {
    super(collector, parent);
    this.measure = measure;
    this.tuple = tuple;
  }

  public void setValue(OlapScalarEntity value) {
    this.value = value;
  }

  public void setError(RuntimeException error) {
    this.error = error;
  }

  /**
   * Gives "Facts ", then the measure's unique name, a space and the tuple's debugger text.
   */
  @Override
  public String getTitle(OlapNameContext nameContext) {
    return "Facts " + measure.getUniqueName(nameContext) + " " + tuple.getOlapTuple().toStringForDebugger();
  }

  /**
   * An error, once set, is reported instead of the value, even if setValue was also called.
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
