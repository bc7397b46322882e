package rallemex.dorvefen.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;

import javax.annotation.Nullable;

/**
 * +read role / +write role: shares a document with a role.
 */
public class MdxAuthorizationDocsPermsStatement extends MdxAuthorizationNamedStatement {
  public MdxAuthorizationDocsPermsStatement(CdMdxToken plusMinusToken, CdMdxToken keyword, CdMdxToken roleName) {
    this(plusMinusToken, keyword, roleName, null);
  }

  protected MdxAuthorizationDocsPermsStatement(CdMdxToken plusMinusToken, CdMdxToken keyword, CdMdxToken roleName, @Nullable MdxAuthorizationCurrent current) {
    super(plusMinusToken, keyword, roleName, current);
  }

  public String getRoleName() {
    // The role is the name token, read through getName.
    return getName();
  }

  public boolean isWrite() {
    // Case-insensitive, so "WRITE" also counts; any other keyword, read included, gives false.
    return "write".equalsIgnoreCase(keyword.getLexeme());
  }

  @Override
  protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
    // The copy shares the same tokens; only the current context differs.
    return new MdxAuthorizationDocsPermsStatement(plusMinusToken, keyword, name, current);
  }
}
