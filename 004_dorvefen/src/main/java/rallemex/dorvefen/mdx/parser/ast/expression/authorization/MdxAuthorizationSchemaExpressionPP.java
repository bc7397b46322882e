package rallemex.dorvefen.mdx.parser.ast.expression.authorization;

import java.util.List;

/**
 * The statements of one schema block as written, directives (#IF, #FOREACH, ...) included.
 */
public class MdxAuthorizationSchemaExpressionPP {
  private final MdxAuthorizationSchemaScopeStatement scope;
  private final List<MdxAuthorizationStatement> statements;

  public MdxAuthorizationSchemaExpressionPP(MdxAuthorizationSchemaScopeStatement scope, List<MdxAuthorizationStatement> statements) {
    this.scope = scope;
    this.statements = statements;
  }

  public MdxAuthorizationSchemaScopeStatement getScope() {
    return scope;
  }

  public String getName() {
    return scope.getName();
  }

  public List<MdxAuthorizationStatement> getStatements() {
    return statements;
  }

  /**
   * Returns true at the first directive; an empty block returns false.
   */
  public boolean containsPP() {
    for (MdxAuthorizationStatement statement : statements) {
      if (statement.isPP()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    // Only the name is printed; the statements are left out.
    return "schema " + getName() + " ...";
  }
}
