package rallemex.dorvefen.mdx.parser.ast.expression.authorization;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Permissions of a document: an optional +inherit/-inherit line and the role sharings.
 */
public class MdxDocsPermsExpression {
  @Nullable
  private final MdxAuthorizationInheritStatement inherit;
  private final List<MdxAuthorizationDocsPermsStatement> statements;

  public MdxDocsPermsExpression(@Nullable MdxAuthorizationInheritStatement inherit, List<MdxAuthorizationDocsPermsStatement> statements) {
    this.inherit = inherit;
    this.statements = statements;
  }

  @Nullable
  public MdxAuthorizationInheritStatement isInherit() {
    return inherit;
  }

  public List<MdxAuthorizationDocsPermsStatement> getStatements() {
    return statements;
  }
}
