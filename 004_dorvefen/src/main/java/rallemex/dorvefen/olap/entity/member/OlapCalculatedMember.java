package rallemex.dorvefen.olap.entity.member;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperties;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;

import java.util.Comparator;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Member defined by an MDX formula (CREATE MEMBER / WITH MEMBER), anchored either at a level
 * (no parent) or under a member.
 */
public abstract class OlapCalculatedMember extends OlapTerminalMember {
  private static final long serialVersionUID = 1L;

  private final OlapInstrLocationRange idRange;
  private final OlapInstr formula;
  @Nullable
  private final OlapCellProperties cellProperties;
  @Nullable
  private final String definedUniqueName;

  /**
   * -1 until the member is ranked among the members of its anchor.
   */
  private int positionInAnchor = -1;

  @Nullable
  private S_NonEmptyBehavior definedNonEmptyBehavior;

  protected OlapCalculatedMember(String name, OlapLevel anchor, OlapInstrLocationRange idRange, OlapInstr formula, @Nullable OlapCellProperties cellProperties, @Nullable String definedUniqueName) {
    // No builder context and no key. Since calculated members are excluded from key based unique
    // names, the name path is used.
    super(null, anchor, null, name, null);
    this.idRange = idRange;
    this.formula = formula;
    this.cellProperties = cellProperties;
    this.definedUniqueName = definedUniqueName;
  }

  protected OlapCalculatedMember(String name, OlapMember anchor, OlapInstrLocationRange idRange, OlapInstr formula, @Nullable OlapCellProperties cellProperties, @Nullable String definedUniqueName) {
    // Under a member, the calculated member sits on the level below the anchor's. It stays on the
    // anchor's own level when there is no next level.
    super(null, childLevel(anchor), anchor, name, null);
    this.idRange = idRange;
    this.formula = formula;
    this.cellProperties = cellProperties;
    this.definedUniqueName = definedUniqueName;
  }

  private static OlapLevel childLevel(OlapMember anchor) {
    OlapLevel next = anchor.getLevel().getNextLevel();
    return next != null ? next : anchor.getLevel();
  }

  /**
   * The member to evaluate first: the highest solve order; on a tie, the tie breaker decides (the
   * first one when null).
   */
  public static OlapCalculatedMember highestPriorityMember(@Nullable Comparator<OlapCalculatedMember> tieBreaker, OlapCalculatedMember member1, OlapCalculatedMember member2) {
    // The higher solve order wins, so orders 10 and 5 pick member1 whatever the tie breaker says.
    // On equal orders with no tie breaker, cmp stays 0 and member1 wins.
    int cmp = Integer.compare(member1.getSolveOrder(), member2.getSolveOrder());
    if (cmp == 0 && tieBreaker != null) {
      cmp = tieBreaker.compare(member1, member2);
    }
    return cmp >= 0 ? member1 : member2;
  }

  @Override
  protected boolean useDataHandler() {
    // Name and properties are kept in this member, not in the data handler of its level.
    return false;
  }

  @Override
  protected boolean wantsAddToParent() {
    // Not added to the children of the anchor member when created.
    return false;
  }

  @Override
  protected boolean needsBitmapAtOlapMemberLevel(OlapLevel level) {
    // No own bitmap. getBaseMemberBitmap then falls back to a read-only bitmap of this member
    // alone.
    return false;
  }

  @Override
  public boolean isCalculated() {
    return true;
  }

  @Override
  public boolean existAllways() {
    return false;
  }

  public OlapInstr getFormula() {
    return formula;
  }

  public OlapInstrLocationRange getIdRange() {
    return idRange;
  }

  @Override
  @Nullable
  public OlapCellProperties getCellProperties() {
    return cellProperties;
  }

  public int getSolveOrder() {
    return cellProperties == null ? 0 : cellProperties.getSolveOrder();
  }

  @Override
  public boolean isVisible() {
    // Visible when there are no cell properties. Otherwise a VISIBLE value of 0 hides the member.
    return cellProperties == null || cellProperties.getVisible() != 0;
  }

  @Nullable
  public S_NonEmptyBehavior getDefinedNonEmptyBehavior() {
    return definedNonEmptyBehavior;
  }

  @Override
  public String getUniqueName(OlapNameContext nameContext) {
    // A unique name given with the definition wins over the computed one.
    return definedUniqueName != null ? definedUniqueName : super.getUniqueName(nameContext);
  }

  @Override
  @Nullable
  protected String doGetCaption(Locale locale) {
    return cellProperties == null ? null : cellProperties.getCaption(locale);
  }

  @Override
  public boolean hasPositionInAnchor() {
    return positionInAnchor != -1;
  }

  @Override
  public void setPositionInAnchor(int position) {
    // The position can be set only once. A second call is a programming error.
    if (hasPositionInAnchor()) {
      throw new CdProgrammingException("Duplicated rank setup for calc. member : " + ONames.uname4Log(this));
    }
    positionInAnchor = position;
  }

  @Override
  public OlapMemberRank getRank() {
    if (positionInAnchor == -1) {
      throw new RuntimeException("internal error: missing rank for calc. member : " + ONames.uname4Log(this));
    }
    OlapMember myParent = getParent();
    if (myParent == null) {
      // A member anchored at a level is ranked by its position alone. Otherwise the rank extends
      // the parent's rank with the position.
      return new OlapMemberRank(new int[]{positionInAnchor});
    }
    return new OlapMemberRank(myParent.getRank(), positionInAnchor);
  }

  @Override
  public String getFriendlyTypeName() {
    return "calculated member";
  }
}
