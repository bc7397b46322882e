package rallemex.dorvefen.olap.entity.set;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.scalar.OlapOtherNonScalarAbstractEntity;
import rallemex.dorvefen.olap.eval.execinstr.OlapAsNamedSetPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;

/**
 * Reference to the set of an 'AS' named set expression: it gets the evaluation tree of the
 * expression once built, so every use of the name points to the same node.
 */
public class OlapAsNamedSetReference extends OlapOtherNonScalarAbstractEntity {
  private static final long serialVersionUID = 1L;

  /**
   * Both fields are transient, so a deserialized reference has neither the instruction nor the
   * tree.
   */
  private final transient OlapAsNamedSetPreparedInstr instr;
  private transient GFNode tree;

  public OlapAsNamedSetReference(OlapAsNamedSetPreparedInstr instr) {
    this.instr = instr;
  }

  public void setGFTree(GFNode tree) {
    // Every use of the name reads this node through getGFTreeReference.
    this.tree = tree;
  }

  /**
   * Null until the tree of the named set expression has been built.
   */
  public GFNode getGFTreeReference() {
    return tree;
  }

  @Override
  public String getFriendlyTypeName() {
    return "named set";
  }

  @Override
  public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) {
    // Returns the bare set name. truncate and maxSize are ignored, so this never throws
    // OlapTruncatedString.
    return instr.getName();
  }

  @Override
  public String toString() {
    return instr.getName();
  }
}
