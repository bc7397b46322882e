/*
 * Holds the parts of a #FOREACH authorization statement: the iteration kind token, an optional
 * star token, an optional dimension identifier and an optional filter expression. copyForCurrent
 * rebuilds the statement with the same parts and a given MdxAuthorizationCurrent through the
 * protected constructor.
 */
package rallemex.dorvefen.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.List;

import javax.annotation.Nullable;

public class MdxAuthorizationForEachStatement extends MdxAuthorizationStatement {
  private final CdMdxToken tokenIterationKind;
  @Nullable
  private final CdMdxToken star;
  @Nullable
  private final MdxIdentifierExpression dimension;
  @Nullable
  private final MdxExpression filterExpr;

  /**
   * Passes only the leading token to the superclass, whereas the protected constructor below also
   * passes a current.
   */
  public MdxAuthorizationForEachStatement(
      CdMdxToken tokenIF,
      CdMdxToken tokenIterationKind,
      @Nullable CdMdxToken star,
      @Nullable MdxIdentifierExpression dimension,
      @Nullable MdxExpression filterExpr) {
    super(tokenIF);
    this.tokenIterationKind = tokenIterationKind;
    this.star = star;
    this.dimension = dimension;
    this.filterExpr = filterExpr;
  }

  protected MdxAuthorizationForEachStatement(
      CdMdxToken plusMinusToken,
      CdMdxToken tokenIterationKind,
      @Nullable CdMdxToken star,
      @Nullable MdxIdentifierExpression dimension,
      MdxExpression filterExpr,
      MdxAuthorizationCurrent current) {
    super(plusMinusToken, current);
    this.tokenIterationKind = tokenIterationKind;
    this.star = star;
    this.dimension = dimension;
    this.filterExpr = filterExpr;
  }

  /**
   * Fixed at true for every #FOREACH statement.
   */
  @Override
  public boolean isPP() {
    return true;
  }

  @Override
  public CdMdxToken getLastToken() {
    // With neither a filter nor a dimension the star token is the last token.
    if (this.filterExpr == null && this.dimension == null) {
      return this.star;
    }
    // A filter takes precedence over the dimension when both exist, so the filter's last token
    // ends the statement.
    return this.filterExpr != null ? this.filterExpr.getLastToken() : this.dimension.getLastToken();
  }

  /**
   * Adds nothing, so neither the dimension nor the filter is reported as a child expression.
   */
  @Override
  public void getMdxExpressionChildren(List<MdxExpression> children) {
  }

  /**
   * This statement has no single expression, so any call throws.
   */
  @Override
  public MdxExpression getMdxExpression() {
    throw new RuntimeException("internal error: inconsistent getMdxExpression usage for #FOREACH authorization");
  }

  public boolean isStar() {
    return this.star != null;
  }

  /**
   * Throws when the statement was built without a dimension.
   */
  public MdxIdentifierExpression getDimension() {
    if (this.dimension == null) {
      throw new RuntimeException("internal error: inconsistent getDimension usage for #FOREACH authorization");
    }

    return dimension;
  }

  @Nullable
  public MdxExpression getFilterExpr() {
    return filterExpr;
  }

  /**
   * Tokens, dimension and filter are shared with the copy, not cloned, and only the current
   * differs.
   */
  @Override
  protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
    return new MdxAuthorizationForEachStatement(this.plusMinusToken, this.tokenIterationKind, this.star, this.dimension, this.filterExpr, current);
  }
}
