package rallemex.dorvefen.mdx.parser.ast.expression.authorization;

import rallemex.dorvefen.authorization.permissions.common.OlapRoleAccess;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A schema block once its directives are resolved: the access and drillthrough lines are split
 * off from the other statements.
 */
public class MdxAuthorizationSchemaExpression {
  private final MdxAuthorizationSchemaScopeStatement scope;
  @Nullable
  private final MdxAuthorizationSchemaAccessStatement access;
  @Nullable
  private final MdxAuthorizationDrillthroughStatement drillthrough;
  private final List<MdxAuthorizationStatement> statements;

  public MdxAuthorizationSchemaExpression(MdxAuthorizationSchemaScopeStatement scope,
                                          @Nullable MdxAuthorizationSchemaAccessStatement access,
                                          @Nullable MdxAuthorizationDrillthroughStatement drillthrough,
                                          List<MdxAuthorizationStatement> statements) {
    this.scope = scope;
    this.access = access;
    this.drillthrough = drillthrough;
    this.statements = statements;
  }

  public MdxAuthorizationSchemaScopeStatement getScope() {
    return scope;
  }

  public String getName() {
    return scope.getName();
  }

  /**
   * The access given in this block, or the given default when the block has no access line.
   */
  @Nullable
  public OlapRoleAccess getSchemaAccess(@Nullable OlapRoleAccess defaultAccess) {
    // With no access line and a null default, the result is null.
    if (access == null) {
      return defaultAccess;
    }
    // Only a write keyword gives READ_WRITE; e.g. "+access Write" gives READ_WRITE, "+access read"
    // gives READ.
    return access.isWrite() ? OlapRoleAccess.READ_WRITE : OlapRoleAccess.READ;
  }

  public boolean isDrillthroughDenied(boolean defaultDenied) {
    // A block can only add a denial: a drillthrough line here denies even when the default is
    // false, and without one the default stands.
    return drillthrough != null || defaultDenied;
  }

  /**
   * No restricting statement: everything in the schema is visible.
   */
  public boolean isAllAuthorized() {
    // Access and drillthrough lines are held apart, so only the remaining statements count; an
    // empty list means no restriction.
    return statements.isEmpty();
  }

  public List<MdxAuthorizationStatement> getStatements() {
    return statements;
  }
}
