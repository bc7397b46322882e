package rallemex.dorvefen.authorizationx.flat.definition.schemas;

import rallemex.dorvefen.authorization.permissions.common.OlapRoleAccess;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaExpressionPP;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaStatement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A validated flat schemas definition: the default access (null: every schema is denied but the
 * listed ones), whether drillthrough is denied, the listed schemas and their own permissions.
 */
public class OlapRoleFlatSchemasProfile {

  /**
   * Null means no default: only listed schemas are authorized.
   */
  @Nullable
  private final OlapRoleAccess defaultSchemaAccess;

  private final boolean drillthroughDenied;

  private final List<MdxAuthorizationSchemaStatement> schemaStatements;

  private final List<MdxAuthorizationSchemaExpressionPP> schemaExpressions;

  /**
   * Starts with empty, mutable statement and expression lists.
   */
  public OlapRoleFlatSchemasProfile(@Nullable OlapRoleAccess defaultSchemaAccess, boolean drillthroughDenied) {
    this(defaultSchemaAccess, drillthroughDenied, new ArrayList<>(), new ArrayList<>());
  }

  public OlapRoleFlatSchemasProfile(@Nullable OlapRoleAccess defaultSchemaAccess, boolean drillthroughDenied,
                                    List<MdxAuthorizationSchemaStatement> schemaStatements,
                                    List<MdxAuthorizationSchemaExpressionPP> schemaExpressions) {
    this.defaultSchemaAccess = defaultSchemaAccess;
    this.drillthroughDenied = drillthroughDenied;
    // The lists are stored as given, not copied.
    this.schemaStatements = schemaStatements;
    this.schemaExpressions = schemaExpressions;
  }

  @Nullable
  public OlapRoleAccess defaultSchemaAccess() {
    return defaultSchemaAccess;
  }

  public boolean defaultDrillthroughDenied() {
    return drillthroughDenied;
  }

  /**
   * The permissions given to the schema (name compared ignoring the case), null when none.
   */
  @Nullable
  public MdxAuthorizationSchemaExpressionPP getSchemaProfile(String schemaName) {
    // The first expression whose name matches wins when a schema is listed twice.
    for (MdxAuthorizationSchemaExpressionPP expression : schemaExpressions) {
      if (expression.getName().equalsIgnoreCase(schemaName)) {
        return expression;
      }
    }
    return null;
  }

  /**
   * With a default access every schema is authorized; otherwise only the listed ones (or those
   * given permissions).
   */
  public boolean isSchemaAuthorized(String schemaName) {
    // Any default access authorizes every schema, whatever the lists hold.
    if (defaultSchemaAccess != null) {
      return true;
    }
    for (MdxAuthorizationSchemaStatement statement : schemaStatements) {
      if (statement.getName().equalsIgnoreCase(schemaName)) {
        return true;
      }
    }
    return getSchemaProfile(schemaName) != null;
  }
}
