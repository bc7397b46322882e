/*
 * Evaluates the expression of one query axis and turns it into the tuple set the statement uses.
 * It asks the content node for a value, returns null for an MDX null, and converts any
 * set-convertible result to a set. Outside a sub-select it rejects the neutral element. If the
 * axis context supplies a dimension filter, the set's tuples are filtered through it. Results from
 * a filter-by axis are also recorded on the context. A dimension, or any other non-set value, is
 * routed to the node's error handlers, except that a sub-cube reference is passed through when the
 * axis belongs to a sub-select.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapIteratorFactory;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.OlapNullEntity;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFAxisEvalContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFAxisTupleEvaluator;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFStatementTupleEvaluator;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.select.OlapAxisInstr;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFAxisNode extends GFNode {
 private final OlapAxisInstr instr;
 private final GFNode content;

 public GFAxisNode(boolean markedForValueEvaluation, OlapAxisInstr instr, GFNode content) {
  super(false);
  this.instr = instr;
  this.content = content;
 }

 @Override
 public GFTupleEvaluator getTupleEvaluator(GFContext context) {
  final OlapMdxStatementExecutionContext sContext = context.getStatementExecutionContext();
  final GFStatementTupleEvaluator tupleEvaluator = sContext.getTupleEvaluator();
  return new GFAxisTupleEvaluator(tupleEvaluator);
 }

 @Override
 public OlapInstrLocationRange getLocationRange() {
  return this.instr.getLocationRange();
 }

 @Override
 public String getMdxForDrillthrough() {
  return this.instr.getMdxForDrillthrough();
 }

 @Override
 @Nullable
 public OlapTupleDimensionality getTupleDimensionality() {
  return this.content.getTupleDimensionality();
 }

 @Override
 public void forEachNode(Consumer<GFNode> consumer) {
  super.forEachNode(consumer);
  this.content.forEachNode(consumer);
 }

 @Override
 protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
  // This cast requires that the caller passes an axis evaluation context; any other GFContext
  // fails here with a ClassCastException.
  final GFAxisEvalContext axisContext = (GFAxisEvalContext) context;
  final OlapEntity axis = this.content.execute(axisContext, evaluator);
  if (axis.isMdxNull()) {
   return OlapNullEntity.INSTANCE;
  }
  // Whether the value can become a set is decided by the prepare context. A dimension that passes
  // this test is handled as a set and never reaches the hierarchy error below.
  if (axis.isToSetApplicable(axisContext.getPrepareContext())) {
   final OlapTupleSet<? extends OlapTuple> asSet = axis.toSet(axisContext.getPrepareContext());
   if (!axisContext.isSubSelect()) { // neutral element not allowed outside a sub select
    if (asSet.isNeutralElement()) {
     throw new OlapEvaluationException(context, OlapErrorCode.NEUTRAL_ELEMENT_MISMATCH, "axis");
    }
   }
   final OlapTupleFilter tupleFilter = axisContext.createDimensionFilterForAxisFiltering();
   final OlapTupleSet<? extends OlapTuple> res;
   // With no filter, the converted set is returned as it is. With a filter, a new set is built
   // over the filtered iterator.
   if (tupleFilter != null) {
    final OlapIterator<? extends OlapTuple> filtered = OlapIteratorFactory.filter(asSet.getIterator(false), tupleFilter.asOlapTupleIteratorFilter());
    res = OlapSetFactory.instance(filtered);
   }
   else {
    res = asSet;
   }
   // The set recorded here is the one after filtering, the same object that is returned.
   if (this.instr.isFromFilterBy()) {
    axisContext.addFilterByInfo(res);
   }
   return res;
  }
  // A dimension reaches this point only when it could not be turned into a set. It is reported
  // with the more-than-one-hierarchy error code and its name as it appears in the log.
  if (axis instanceof OlapDimension) {
   return (OlapEntity) this.onExecutionError(
    this.createErrorContext(axisContext), OlapErrorCode.FUNCTION_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY, ONames.uname4Log((OlapDimension) axis)
   );
  }
  if ((axis instanceof OlapSubCubeEntity) && axisContext.isSubSelect()) {
   // sub cube ref in axis is allowed for a sub select
   return axis;
  }
  // Any other value, including a sub-cube outside a sub-select, is reported as a type mismatch
  // with the axis name and the value's type name.
  return (OlapEntity) this.onTypeMismatchError(this.createErrorContext(axisContext), "axis(" + this.instr.getName() + ")", axis.getFriendlyTypeName());
 }

 private IOlapEvaluationExceptionContext createErrorContext(GFContext context) {
  return this.instr.createErrorContext(context.getLocale(), context.getNameContext(), context.isDimensionalityCheck());
 }

 @Override
 public String toStringForDebugger() {
  return this.instr.toStringForDebugger();
 }

}
