package rallemex.dorvefen.olap.entity.member;

import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperties;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;

import org.jetbrains.annotations.Nullable;

/**
 * Calculated member defined in a SELECT statement (WITH MEMBER); the declaration order breaks the
 * ties between members of the same solve order.
 */
public class OlapSelectCalculatedMember extends OlapCalculatedMember {
  private static final long serialVersionUID = 1L;

  /**
   * Position of the WITH MEMBER declaration in the statement; set once by the constructors and
   * never changed afterwards.
   */
  private final long declarationOrder;

  public OlapSelectCalculatedMember(long declarationOrder, String name, OlapLevel anchor, OlapInstrLocationRange idRange, OlapInstr formula, @Nullable OlapCellProperties cellProperties, @Nullable String definedUniqueName) {
    super(name, anchor, idRange, formula, cellProperties, definedUniqueName);
    this.declarationOrder = declarationOrder;
  }

  public OlapSelectCalculatedMember(long declarationOrder, String name, OlapMember anchor, OlapInstrLocationRange idRange, OlapInstr formula, @Nullable OlapCellProperties cellProperties, @Nullable String definedUniqueName) {
    super(name, anchor, idRange, formula, cellProperties, definedUniqueName);
    this.declarationOrder = declarationOrder;
  }

  /**
   * Always true for members declared by WITH MEMBER in a SELECT statement.
   */
  @Override
  public boolean isDefinedAtSelectStatementLevel() {
    return true;
  }
}
