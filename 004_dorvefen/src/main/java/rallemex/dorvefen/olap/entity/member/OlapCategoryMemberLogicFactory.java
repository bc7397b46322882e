package rallemex.dorvefen.olap.entity.member;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.dorvefen.olap.eval.select.context.OlapStaticCategoryMemberFormulaEvaluationContext;

import org.jetbrains.annotations.Nullable;

/**
 * Creates the logic (tuples or sub-cube) of a category member from its formula: once for a
 * static category (possibly on demand, when its children are first needed), for every request
 * for a dynamic one.
 */
public class OlapCategoryMemberLogicFactory {
  private final OlapCategoryMember categoryMember;
  private final OlapInstr instr;
  private final OlapHierarchyScope scope;
  private final OlapEntityIdentifier id;
  private final boolean dynamicEvaluation;
  private final OlapInstr formula;
  private final OlapCategoryMemberProperties properties;

  /**
   * The context of the creation; kept until the (on demand) static evaluation is done, so a
   * thread asking meanwhile waits for that evaluation (the lock of setupStatic).
   */
  @Nullable
  private volatile OlapMdxStatementExecutionContext staticContext;

  @Nullable
  private volatile OlapAbstractCategoryMemberLogic logic;

  public OlapCategoryMemberLogicFactory(OlapCategoryMember categoryMember, OlapMdxStatementExecutionContext context, OlapInstr instr, OlapHierarchyScope scope, OlapEntityIdentifier id, boolean dynamicEvaluation, OlapInstr formula, OlapCategoryMemberProperties properties) {
    this.categoryMember = categoryMember;
    this.instr = instr;
    this.scope = scope;
    this.id = id;
    this.dynamicEvaluation = dynamicEvaluation;
    this.formula = formula;
    this.properties = properties;
    this.staticContext = context;
  }

  public OlapCategoryMemberProperties getProperties() {
    return properties;
  }

  public boolean isDynamic() {
    return dynamicEvaluation;
  }

  /**
   * Evaluates the static categories created for the request (the others are evaluated on
   * demand).
   */
  public void setupForRequestStaticEvaluation(OlapMdxStatementExecutionContext context) {
    if (!dynamicEvaluation && scope == OlapHierarchyScope.REQUEST) {
      setupStatic(context);
    }
  }

  /**
   * Evaluates a static category if not done yet.
   */
  public void setupForOnDemandStaticEvaluation() {
    OlapMdxStatementExecutionContext context = staticContext;
    if (!dynamicEvaluation && context != null) {
      setupStatic(context);
    }
  }

  private synchronized void setupStatic(OlapMdxStatementExecutionContext context) {
    if (logic == null) {
      OlapAbstractCategoryMemberLogic newLogic = createLogic(context);
      logic = newLogic;
      newLogic.init(context);
      staticContext = null;
    }
  }

  /**
   * Creates the logic of a dynamic category for the request (evaluated with its slicer).
   */
  public void setupForRequestDynamicEvaluation(OlapMdxStatementExecutionContext context) {
    if (dynamicEvaluation) {
      logic = createLogic(context);
    }
  }

  public void initForRequestDynamicEvaluation(OlapMdxStatementExecutionContext context) {
    OlapAbstractCategoryMemberLogic current = logic;
    if (dynamicEvaluation && current != null) {
      current.init(context);
    }
  }

  private OlapAbstractCategoryMemberLogic createLogic(OlapMdxStatementExecutionContext context) {
    OlapStaticCategoryMemberFormulaEvaluationContext eContext = new OlapStaticCategoryMemberFormulaEvaluationContext(context, context.getCube());
    GFContext gContext = eContext.createGFContext();
    OlapEntity entity = formula.prepare(gContext).eval(gContext, false);
    if (entity instanceof OlapSubCubeEntity subCube) {
      return new OlapSubCubeCategoryMemberLogic(categoryMember, subCube);
    }
    if (entity.isToSetApplicable(gContext)) {
      OlapIterator<? extends OlapTuple> tuples = entity.toSet(gContext).getIterator(true);
      return new OlapTupleSetCategoryMemberLogic(categoryMember, tuples);
    }
    throw new OlapEvaluationException(eContext, OlapErrorCode.CAT_MEMBER_TUPLES_INVALID, id.asString(), entity.getFriendlyTypeName());
  }

  public boolean hasLogic() {
    return logic != null;
  }

  public OlapAbstractCategoryMemberLogic getLogic() {
    setupForOnDemandStaticEvaluation();
    OlapAbstractCategoryMemberLogic current = logic;
    if (current == null) {
      throw new RuntimeException("internal error : category member [" + id.asString() + "] not evaluated (" + instr.toStringForDebugger() + ")");
    }
    return current;
  }

  public boolean isOtherCategory() {
    OlapAbstractCategoryMemberLogic current = logic;
    return current != null && current.isOther();
  }

  @Nullable
  public OlapIterator<? extends OlapTuple> getTupleIterator() {
    OlapAbstractCategoryMemberLogic current = logic;
    return current == null ? null : current.getTupleIterator();
  }

  @Nullable
  public OlapSubCubeEntity getSubCube() {
    OlapAbstractCategoryMemberLogic current = logic;
    return current == null ? null : current.getSubCube();
  }

  /**
   * Evaluates the category if needed (static categories are evaluated on first use).
   */
  public void touch() {
    setupForOnDemandStaticEvaluation();
  }

  /**
   * Forgets the logic of a dynamic category (it is recreated for the next request).
   */
  public void reset() {
    if (dynamicEvaluation) {
      logic = null;
    }
  }
}
