package rallemex.dorvefen.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.MdxEntity;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

import javax.annotation.Nullable;

/**
 * One line of a flat authorization definition. It starts with its +/- (or #directive) token; the
 * current context is set when the line is repeated by a #FOREACH.
 */
public abstract class MdxAuthorizationStatement extends MdxEntity {
  protected final CdMdxToken plusMinusToken;
  @Nullable
  protected final MdxAuthorizationCurrent current;

  protected MdxAuthorizationStatement(CdMdxToken plusMinusToken) {
    this(plusMinusToken, null);
  }

  protected MdxAuthorizationStatement(CdMdxToken plusMinusToken, @Nullable MdxAuthorizationCurrent current) {
    this.plusMinusToken = plusMinusToken;
    this.current = current;
  }

  @Override
  public CdMdxToken getFirstToken() {
    return plusMinusToken;
  }

  /**
   * True for a '+' line, false for a '-' line.
   */
  public boolean isPlus() {
    // Exact match: a "-" line, a directive or a header keyword all give false.
    return "+".equals(plusMinusToken.getLexeme());
  }

  /**
   * True for the #IF/#ELSE/#ENDIF/#FOREACH/#ENDFOREACH directives.
   */
  public boolean isPP() {
    return false;
  }

  @Nullable
  public MdxAuthorizationCurrent getCurrent() {
    return current;
  }

  /**
   * Adds this line's expressions to the given list; lines without an expression add nothing.
   */
  public abstract void getMdxExpressionChildren(List<MdxExpression> children);

  public abstract MdxExpression getMdxExpression();

  /**
   * Returns a new statement and leaves this one unchanged; attaching again on a copy replaces its
   * context.
   */
  public MdxAuthorizationStatement attachCurrent(MdxAuthorizationCurrent current) {
    return copyForCurrent(current);
  }

  protected abstract MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current);
}
