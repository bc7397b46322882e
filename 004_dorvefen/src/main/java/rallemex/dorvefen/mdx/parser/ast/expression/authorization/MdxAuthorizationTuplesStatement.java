package rallemex.dorvefen.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

import javax.annotation.Nullable;

/**
 * +tuples / -tuples: restricts the facts visible to the role to the given member, tuple or set.
 */
public class MdxAuthorizationTuplesStatement extends MdxAuthorizationStatement {
  private final CdMdxToken keyword;
  /**
   * The member, tuple or set that limits the visible facts.
   */
  private final MdxExpression expression;

  public MdxAuthorizationTuplesStatement(CdMdxToken plusMinusToken, CdMdxToken keyword, MdxExpression expression) {
    this(plusMinusToken, keyword, expression, null);
  }

  protected MdxAuthorizationTuplesStatement(CdMdxToken plusMinusToken, CdMdxToken keyword, MdxExpression expression, @Nullable MdxAuthorizationCurrent current) {
    super(plusMinusToken, current);
    this.keyword = keyword;
    this.expression = expression;
  }

  public CdMdxToken getKeyword() {
    return keyword;
  }

  @Override
  public CdMdxToken getLastToken() {
    // The span ends at the expression, so asMdx covers the whole member, tuple or set.
    return expression.getLastToken();
  }

  @Override
  public void getMdxExpressionChildren(List<MdxExpression> children) {
    // The expression is the only child.
    children.add(expression);
  }

  @Override
  public MdxExpression getMdxExpression() {
    return expression;
  }

  @Override
  protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
    // The expression node is shared with the copy, not cloned.
    return new MdxAuthorizationTuplesStatement(this.plusMinusToken, this.keyword, this.expression, current);
  }
}
