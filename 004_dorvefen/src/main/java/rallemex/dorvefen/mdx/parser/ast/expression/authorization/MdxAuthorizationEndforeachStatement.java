package rallemex.dorvefen.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The #ENDFOREACH directive.
 */
public class MdxAuthorizationEndforeachStatement extends MdxAuthorizationStatement {
  private final CdMdxToken keyword;

  public MdxAuthorizationEndforeachStatement(CdMdxToken plusMinusToken, CdMdxToken keyword) {
    this(plusMinusToken, keyword, null);
  }

  protected MdxAuthorizationEndforeachStatement(CdMdxToken plusMinusToken, CdMdxToken keyword, @Nullable MdxAuthorizationCurrent current) {
    super(plusMinusToken, current);
    this.keyword = keyword;
  }

  @Override
  public boolean isPP() {
    return true;
  }

  @Override
  public CdMdxToken getLastToken() {
    return keyword;
  }

  @Override
  public void getMdxExpressionChildren(List<MdxExpression> children) {
  }

  @Override
  public MdxExpression getMdxExpression() {
    // #ENDFOREACH has no expression; callers must check the statement kind before asking for one.
    throw new RuntimeException("internal error: inconsistent getMdxExpression usage for #ENDFOREACH authorization");
  }

  @Override
  protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
    // The copy shares the same tokens; only the current context differs.
    return new MdxAuthorizationEndforeachStatement(this.plusMinusToken, this.keyword, current);
  }
}
