package rallemex.dorvefen.mdx.parser.ast.expression.authorization;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A whole flat authorization definition: the top-level lines (default access, drillthrough,
 * schema grants) and the per-schema blocks.
 */
public class MdxAuthorizationExpression {
  /**
   * Null when the definition has no top-level access line.
   */
  @Nullable
  private final MdxAuthorizationSchemaAccessStatement defaultAccess;
  /**
   * Null when the definition has no top-level drillthrough line.
   */
  @Nullable
  private final MdxAuthorizationDrillthroughStatement drillthrough;
  private final List<MdxAuthorizationSchemaStatement> schemaStatements;
  /**
   * Blocks as written; they may still hold directives, see containsPP.
   */
  private final List<MdxAuthorizationSchemaExpressionPP> schemaExpressions;

  public MdxAuthorizationExpression(@Nullable MdxAuthorizationSchemaAccessStatement defaultAccess,
                                    @Nullable MdxAuthorizationDrillthroughStatement drillthrough,
                                    List<MdxAuthorizationSchemaStatement> schemaStatements,
                                    List<MdxAuthorizationSchemaExpressionPP> schemaExpressions) {
    this.defaultAccess = defaultAccess;
    this.drillthrough = drillthrough;
    // Both lists are stored as given, not copied, so later changes by the caller show through the
    // getters.
    this.schemaStatements = schemaStatements;
    this.schemaExpressions = schemaExpressions;
  }

  @Nullable
  public MdxAuthorizationSchemaAccessStatement getDefaultAccess() {
    return defaultAccess;
  }

  @Nullable
  public MdxAuthorizationDrillthroughStatement getDrillthrough() {
    return drillthrough;
  }

  public List<MdxAuthorizationSchemaStatement> getSchemaStatements() {
    return schemaStatements;
  }

  public List<MdxAuthorizationSchemaExpressionPP> getSchemaExpressions() {
    return schemaExpressions;
  }
}
