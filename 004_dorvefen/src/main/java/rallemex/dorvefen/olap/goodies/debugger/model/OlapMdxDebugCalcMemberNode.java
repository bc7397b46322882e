package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;


import org.jetbrains.annotations.Nullable;

/**
 * The evaluation of a calculated member.
 */
public class OlapMdxDebugCalcMemberNode extends OlapMdxDebugNode {
  private final OlapCalculatedMember member;
  /**
   * Stays null until setValue is called; it is read only when no error has been set.
   */
  @Nullable
  private OlapScalarEntity value;
  @Nullable
  private Throwable error;

  public OlapMdxDebugCalcMemberNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent, OlapCalculatedMember member) {
    super(collector, parent);
    this.member = member;
  }

  public void setValue(OlapScalarEntity value) {
    this.value = value;
  }

  public void setError(Throwable error) {
    this.error = error;
  }

  public OlapCalculatedMember getCalculatedMember() {
    return member;
  }

  @Override
  public String getFormula() {
    return member.getFormula().toStringForDebugger();
  }

  /**
   * The source range comes from the member's id range, passed on as mdxHash, from, to and
   * lineNumber in that order.
   */
  @Override
  protected Range doGetRange() {
    return new Range(member.getIdRange().mdxHash(), member.getIdRange().from(), member.getIdRange().to(), member.getIdRange().lineNumber());
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    return member.getUniqueName(nameContext);
  }

  /**
   * A recorded error takes precedence over the value; with neither set, the null value is passed
   * on as it is.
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
