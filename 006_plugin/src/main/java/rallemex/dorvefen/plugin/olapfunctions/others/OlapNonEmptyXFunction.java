/*
 * Reduces a fast crossjoin to the tuples that are non-empty for a given stored measure, optionally
 * keeping only the first N. The set argument is unwrapped to reach an OlapFastCrossjoinIterator,
 * possibly through one filter iterator. getNEB then derives the measure's non-empty behavior for
 * the crossjoin dimensionality, and the iterator's non-empty processing runs inside a fast
 * crossjoin context built from it. A filter found on the way in is put back over the reduced
 * iterator. Non-crossjoin input, a calculated or non-measure member, rollup aggregation and a
 * disabled fast path all end in errors.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorOperator;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapFilterIterator;
import rallemex.dorvefen.collection.olapiterator.fastcj.OlapFastCrossjoinIterator;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.set.OlapIteratorTupleSet;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.dorvefen.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class OlapNonEmptyXFunction extends OlapNonScalarEntityFunction {

  public static final String NAME = "NonEmptyX";
  /**
   * Two or three arguments. Position 2, the optional limit, is a plain value, while the set and
   * member positions keep the base typing.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      switch (pos) {
        case 2:
          return OlapFunctionArgumentType.VALUE;
        default:
          return super.getType(pos);
      }
    }
  };

  public OlapNonEmptyXFunction() {
    this(NAME);
  }

  /**
   * Lets the same evaluation be registered under another function name with the same argument
   * rules.
   */
  public OlapNonEmptyXFunction(String name) {
    super(name, ARGS);
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    OlapTupleSet<? extends OlapTuple> set = args.toSet(context, 0);
    // Only an iterator-backed set can carry a fast crossjoin, so anything else is reported as a
    // mismatch on argument 0 expecting "crossjoin".
    if (!(set instanceof OlapIteratorTupleSet))
      return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(context, 0, "crossjoin", set.getFriendlyTypeName());

    OlapIteratorTupleSet iteratorSet = (OlapIteratorTupleSet) set;
    OlapIterator tupleIterator = iteratorSet.getIterator(false);
    OlapFilterIterator filter = null;

    // A filtered crossjoin is unwrapped one level so the crossjoin underneath can run fast. The
    // filter is kept aside and reapplied at the end.
    if (tupleIterator instanceof OlapFilterIterator) {
      filter = (OlapFilterIterator) tupleIterator;
      tupleIterator = filter.getUnderlyingIterator();
    }

    if (!(tupleIterator instanceof OlapFastCrossjoinIterator))
      return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(context, 0, "crossjoin", set.getFriendlyTypeName());

    OlapFastCrossjoinIterator fastCrossjoinIterator = (OlapFastCrossjoinIterator) tupleIterator;
    OlapTupleDimensionality dimensionality = fastCrossjoinIterator.getTupleDimensionality();
    OlapMember member = args.toMember(context, 1);
    // The member must be a stored measure: calculated members and non-measure members are both
    // rejected on argument 1.
    if (!member.isMeasure() || member.isCalculated())
      return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(context, 1, "measure", member.getFriendlyTypeName());

    // The limit is evaluated only when the third argument is given. Null means no limit.
    OlapNumericEntity limit = !args.isMissingArg(2) ? args.toNumeric(context, 2) : null;
    S_NonEmptyBehavior nonEmptyBehaviors = getNEB(context, dimensionality, member);

    // Aggregation with a rollup hierarchy is not handled on this path. It is logged and then fails
    // with an unexpected-error code.
    if (nonEmptyBehaviors != null && nonEmptyBehaviors.hasAggregationWithRollupHierarchy(OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN, "[fast-crossjoin] non-empty-x : ")) {
      OlapLoggers.MDX_EVALUATION.info("[non-empty-x] aggregation w/ rollup hierarchy not supported");
      throw new OlapEvaluationException(context, OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR,
          new Serializable[]{"non-empty-x : fast crossjoin not supported for aggregation w/ rollup hierarchy"});
    }

    OlapFastCrossjoinContext cjContext = new OlapFastCrossjoinContext(
        context.getStatementExecutionContext(), context, nonEmptyBehaviors);

    // A null result means the iterator's fast crossjoin processing is not enabled, and this is
    // raised as an error.
    Object result = fastCrossjoinIterator.fastCrossjoinForNonEmptyProcessing(cjContext);
    if (result == null) {
      throw new OlapEvaluationException(context, OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR,
          new Serializable[]{"non-empty-x : fast crossjoin not enabled"});
    }
    // An empty limit value is ignored. Otherwise, a limit of 10 keeps the first 10 non-empty
    // tuples through head, before any filter is reapplied, so a filter can still leave fewer than
    // 10.
    if (limit != null && !limit.isEmpty()) {
      int value = limit.intValue();
      result = ((OlapIterator) result).head(value);
    }
    // With a filter, the filter wraps the reduced iterator. Without one, the set is turned into a
    // tuple list.
    if (filter != null) {
      return OlapSetFactory.instance((OlapIterator) filter.withUnderlying((OlapIterator) result));
    } else {
      return OlapSetFactory.instance((OlapIterator) result).asTupleList();
    }
  }

  /**
   * Derives the non-empty behavior of the measure, passed as a tuple, for the crossjoin
   * dimensionality. A null dimensionality is logged and falls back to the constant behavior one
   * instead of failing. An OlapNonEmptyBehaviorException is logged and rethrown as an evaluation
   * error carrying its message.
   */
  private S_NonEmptyBehavior getNEB(GFContext context, @Nullable OlapTupleDimensionality dimensionality, OlapTuple tuple) {
    S_NonEmptyBehavior nonEmptyBehaviors;
    if (dimensionality == null) {
      OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN.info("[fast-crossjoin] non-empty-x : null dimensionality => reverting to non-empty-behavior = $one$");
      return S_NonEmptyBehavior.one();
    }

    try {
      S_NonEmptyBehaviorFactoryContext nonEmptyBehaviorContext = context.createNonEmptyBehaviorContext(dimensionality);
      nonEmptyBehaviors = S_NonEmptyBehaviorOperator.tuple(nonEmptyBehaviorContext, tuple);
    } catch (OlapNonEmptyBehaviorException ex) {
      OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN.error("[fast-crossjoin] non-empty-x : non-empty-behavior error", ex);
      throw new OlapEvaluationException(context, OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR,
          new Serializable[]{"non-empty-x error : " + ex.getMessage()});
    }
    return nonEmptyBehaviors;
  }

}
