package rallemex.dorvefen.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

import javax.annotation.Nullable;

/**
 * -drillthrough: denies drillthrough on the schema (or on all schemas at the top level).
 */
public class MdxAuthorizationDrillthroughStatement extends MdxAuthorizationStatement {
  /**
   * The line ends at this keyword; its span starts at the +/- token.
   */
  private final CdMdxToken keyword;

  public MdxAuthorizationDrillthroughStatement(CdMdxToken plusMinusToken, CdMdxToken keyword) {
    this(plusMinusToken, keyword, null);
  }

  protected MdxAuthorizationDrillthroughStatement(CdMdxToken plusMinusToken, CdMdxToken keyword, @Nullable MdxAuthorizationCurrent current) {
    super(plusMinusToken, current);
    this.keyword = keyword;
  }

  @Override
  public CdMdxToken getLastToken() {
    return keyword;
  }

  /**
   * No expression to collect, so the list is left unchanged.
   */
  @Override
  public void getMdxExpressionChildren(List<MdxExpression> children) {
  }

  @Override
  public MdxExpression getMdxExpression() {
    // This line carries no expression; callers must check the statement kind first or use
    // getMdxExpressionChildren.
    throw new RuntimeException("internal error: inconsistent getMdxExpression usage for drillthrough authorization");
  }

  @Override
  protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
    // The copy shares the same tokens; only the current context differs.
    return new MdxAuthorizationDrillthroughStatement(this.plusMinusToken, this.keyword, current);
  }
}
