/*
 * Prepared form of a named set defined in a query, holding its name, its prepared formula and a
 * reference entity that lookups of the name resolve to. buildGFTree builds the formula's tree, not
 * marked for value evaluation, and wraps it in a named-set node. It then stores that node in the
 * reference, so identifiers resolved to the reference can return the same node instead of building
 * their own.
 */
package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapAsNamedSetReference;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFAsNamedSetNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.lambda.IOlapLambdaProcessingEnabled;
import rallemex.dorvefen.olap.eval.select.OlapAsNamedSetInstr;

public class OlapAsNamedSetPreparedInstr extends OlapPreparedInstr<OlapAsNamedSetInstr> implements IOlapLambdaProcessingEnabled<OlapAsNamedSetPreparedInstr> {

  private final String name;
  private final OlapPreparedInstr formula;
  private final OlapAsNamedSetReference reference;

  public OlapAsNamedSetPreparedInstr(OlapAsNamedSetInstr instr, String name, OlapPreparedInstr formula) {
    super(instr);
    this.name = name;
    this.formula = formula;
    this.reference = new OlapAsNamedSetReference(this);
  }

  @Override
  public OlapAsNamedSetPreparedInstr forkForParallelLambdaProcessing() {
    // Returns itself rather than a copy, so one instance is shared by all parallel lambda
    // processing.
    return this;
  }

  public String getName() {
    return name;
  }

  public OlapNonScalarEntity asEntityForLookup() {
    return reference;
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    GFNode tFormula = formula.buildGFTree(context, false);
    GFAsNamedSetNode tree = new GFAsNamedSetNode(markedForValueEvaluation, instr, name, tFormula);
    reference.setGFTree(tree);
    return tree;
  }

  @Override
  public String toString() {
    return name;
  }
}
