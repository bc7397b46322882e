package rallemex.dorvefen.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The #IF directive with its condition.
 */
public class MdxAuthorizationIfStatement extends MdxAuthorizationStatement {
  private final CdMdxToken keyword;
  private final MdxExpression expression;

  public MdxAuthorizationIfStatement(CdMdxToken plusMinusToken, CdMdxToken keyword, MdxExpression expression) {
    this(plusMinusToken, keyword, expression, null);
  }

  protected MdxAuthorizationIfStatement(CdMdxToken plusMinusToken, CdMdxToken keyword, MdxExpression expression, @Nullable MdxAuthorizationCurrent current) {
    super(plusMinusToken, current);
    this.keyword = keyword;
    this.expression = expression;
  }

  @Override
  public boolean isPP() {
    return true;
  }

  public CdMdxToken getKeyword() {
    return keyword;
  }

  @Override
  public CdMdxToken getLastToken() {
    // The span ends at the condition, so asMdx covers the directive and its whole condition.
    return expression.getLastToken();
  }

  @Override
  public void getMdxExpressionChildren(List<MdxExpression> children) {
    // The condition is the only child expression.
    children.add(expression);
  }

  @Override
  public MdxExpression getMdxExpression() {
    return expression;
  }

  @Override
  protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
    // The condition node is shared with the copy, not cloned.
    return new MdxAuthorizationIfStatement(this.plusMinusToken, this.keyword, this.expression, current);
  }
}
