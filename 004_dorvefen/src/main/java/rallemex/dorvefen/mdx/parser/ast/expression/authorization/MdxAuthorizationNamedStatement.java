package rallemex.dorvefen.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxIdentifierToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Statement made of a keyword followed by a name (identifier or string), e.g. "+schema Sales".
 */
public abstract class MdxAuthorizationNamedStatement extends MdxAuthorizationStatement {
  protected final CdMdxToken keyword;
  protected final CdMdxToken name;

  protected MdxAuthorizationNamedStatement(CdMdxToken plusMinusToken, CdMdxToken keyword, CdMdxToken name, @Nullable MdxAuthorizationCurrent current) {
    super(plusMinusToken, current);
    this.keyword = keyword;
    this.name = name;
  }

  public String getName() {
    // Identifier tokens give their identifier, string tokens their value; any other token falls
    // back to its raw lexeme.
    if (name instanceof CdMdxIdentifierToken) {
      return ((CdMdxIdentifierToken) name).getIdentifier();
    }
    if (name instanceof CdMdxStringToken) {
      return ((CdMdxStringToken) name).getValue();
    }
    return name.getLexeme();
  }

  @Override
  public CdMdxToken getLastToken() {
    // The name closes the line, so the span runs from the first token to the name.
    return name;
  }

  @Override
  public void getMdxExpressionChildren(List<MdxExpression> children) {
  }

  @Override
  public MdxExpression getMdxExpression() {
    // The keyword's lexeme in the message tells which kind of line was misused.
    throw new RuntimeException("internal error: inconsistent getMdxExpression usage for [" + keyword.getLexeme() + "] authorization");
  }
}
