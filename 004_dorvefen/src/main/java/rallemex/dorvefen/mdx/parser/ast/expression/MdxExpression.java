/*
 * Base class for parsed MDX expression nodes: subclasses supply their last token and children, and
 * the base class turns a node back into MDX source text by slicing between its first and last
 * tokens.
 */
package rallemex.dorvefen.mdx.parser.ast.expression;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.dorvefen.mdx.parser.ast.MdxEntity;
import rallemex.dorvefen.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class MdxExpression extends MdxEntity {

  /**
   * When set, this token replaces the subclass's last token in getLastToken.
   */
  @Nullable
  private CdMdxStringToken asNestedExpressionToken;

  protected MdxExpression() {
  }

  @Nullable
  public MdxFunctionNativeBodyExpression getNativeFunctionSourceCode() {
    return null;
  }

  public void setAsNestedExpression(@Nullable CdMdxStringToken asNestedExpressionToken) {
    this.asNestedExpressionToken = asNestedExpressionToken;
  }

  @Override
  public final CdMdxToken getLastToken() {
    if (this.asNestedExpressionToken != null) {
      return this.asNestedExpressionToken;
    }
    return this.doGetLastToken();
  }

  protected abstract CdMdxToken doGetLastToken();

  public abstract List<MdxExpression> getChildren();

  /**
   * Slices the full source held by the first token. A first token at offset 10 and a last token at
   * offset 20 with lexeme abc give substring(10, 23).
   */
  @Override
  public String asMdx() {
    CdMdxToken ftoken = this.getFirstToken();
    int begin = ftoken.getLocation().offset();

    CdMdxToken ltoken = this.getLastToken();
    int end = ltoken.getLocation().offset() + ltoken.getLexeme().length();

    String fullMdx = ftoken.getMdx();
    String mdx = fullMdx.substring(begin, end);

    return mdx;
  }
}
