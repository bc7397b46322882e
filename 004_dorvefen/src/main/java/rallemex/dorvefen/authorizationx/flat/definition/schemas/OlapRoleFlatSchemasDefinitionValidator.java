/*
 * Validates a role's flat schemas definition and caches the result on the definition as an
 * OlapRoleFlatSchemasProfile. The definition is parsed into an authorization expression, which may
 * be null. Separate helpers then derive the default schema access, the drillthrough denial and
 * de-duplicated lists of schema statements and schema expressions. Scanner and parser failures are
 * logged and reported to the validation context with a line number. Duplicate schema names are
 * also reported to the context but still yield a profile.
 */
package rallemex.dorvefen.authorizationx.flat.definition.schemas;

import rallemex.common.exception.CdErrorLocation;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAccess;
import rallemex.dorvefen.authorization.validation.common.OlapRoleAbstractDefinitionValidator;
import rallemex.dorvefen.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationDenySchemasStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaAccessStatement;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaExpressionPP;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaStatement;
import rallemex.dorvefen.mdx.parser.exception.MdxParserException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapRoleFlatSchemasDefinitionValidator extends OlapRoleAbstractDefinitionValidator<OlapRoleDefinition, OlapRoleFlatSchemasDefinition> {

  /**
   * Returns early once a profile has been stored, so repeated validation neither reparses the text
   * nor adds errors again.
   */
  @Override
  protected void doValidate(OlapRoleDefinitionValidationContext context, OlapRoleDefinition owner, OlapRoleFlatSchemasDefinition me) {

    try {

      if (me.hasValidatedDefinition()) {
        return;
      }

      OlapRoleFlatSchemasDefinitionParser parser = new OlapRoleFlatSchemasDefinitionParser();
      MdxAuthorizationExpression authorization = parser.parse(context, me);

      // A null result here means deny all schemas; see validateDefaultSchemaAccess.
      OlapRoleAccess defaultSchemaAccess = validateDefaultSchemaAccess(context, authorization);
      boolean drillthroughDenied = validatedDrillthroughDenied(context, authorization);
      OlapRoleFlatSchemasProfile profile;

      if (authorization != null) {
        List<MdxAuthorizationSchemaStatement> schemaStatements = validateSchemaStatements(context, authorization);
        List<MdxAuthorizationSchemaExpressionPP> schemaExpressions = validateSchemaExpressions(context, authorization);

        profile = new OlapRoleFlatSchemasProfile(defaultSchemaAccess, drillthroughDenied, schemaStatements, schemaExpressions);
      }
      else {
        profile = new OlapRoleFlatSchemasProfile(defaultSchemaAccess, drillthroughDenied);
      }

      // The profile is stored even if a duplicate-name error was added to the context; it then
      // holds only the entries before the duplicate.
      me.setValidatedDefinition(profile);

    }
    catch (CdMdxScannerException | MdxParserException e) {

      CdErrorLocation location = e.getLocation();
      // The exception may carry no location, in which case -1 is reported as the line.
      int lineNumber = location != null ? location.lineNumber() : -1;
      OlapLoggers.AUTHORIZATION.error("[auth] invalid flat authorization definition [line:" + lineNumber + "]", e);

      context.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID_X, lineNumber, e.getMessage());

    }

  }

  /**
   * Returns null when any deny-schemas statement is present, whatever the default access statement
   * says. Otherwise an explicit default statement gives READ or READ_WRITE, and its absence or a
   * null expression gives READ_WRITE.
   */
  @Nullable
  private OlapRoleAccess validateDefaultSchemaAccess(OlapRoleDefinitionValidationContext context, @Nullable MdxAuthorizationExpression authorization) {
    if (authorization == null) {
      return defaultSchemaAccess();
    }

    for (MdxAuthorizationSchemaStatement statement : authorization.getSchemaStatements()) {
      if (statement instanceof MdxAuthorizationDenySchemasStatement) {
        return null; // deny all
      }
    }

    MdxAuthorizationSchemaAccessStatement defaultAccessStatement = authorization.getDefaultAccess();
    if (defaultAccessStatement != null) {
      return defaultAccessStatement.isWrite() ? OlapRoleAccess.READ_WRITE : OlapRoleAccess.READ;
    }

    return defaultSchemaAccess();
  }

  private static OlapRoleAccess defaultSchemaAccess() {
    return OlapRoleAccess.READ_WRITE;
  }

  /**
   * Drillthrough counts as denied whenever the parsed expression contains any drillthrough clause,
   * and never when there is no expression.
   */
  private boolean validatedDrillthroughDenied(OlapRoleDefinitionValidationContext context, @Nullable MdxAuthorizationExpression authorization) {
    if (authorization == null) {
      return false;
    }

    return authorization.getDrillthrough() != null;
  }

  /**
   * Deny-schemas statements are left out because validateDefaultSchemaAccess has already turned
   * them into deny-all. Names are compared in lower case, so "Sales" then "sales" counts as a
   * duplicate. The first duplicate adds one error and ends the loop, dropping it and every later
   * statement.
   */
  private List<MdxAuthorizationSchemaStatement> validateSchemaStatements(OlapRoleDefinitionValidationContext context, @Nullable MdxAuthorizationExpression authorization) {
    List<MdxAuthorizationSchemaStatement> schemaStatements = new ArrayList<>();
    if (authorization == null) {
      return schemaStatements;
    }

    Set<String> schemaNames = new HashSet<>();
    for (MdxAuthorizationSchemaStatement schemaStatement : authorization.getSchemaStatements()) {
      if (schemaStatement instanceof MdxAuthorizationDenySchemasStatement) {
        continue; // deny all
      }

      String schemaName = schemaStatement.getName().toLowerCase();

      if (schemaNames.contains(schemaName)) {

        context.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID, "duplicated schema : " + schemaStatement.getName());
        break;
      }

      schemaStatements.add(schemaStatement);
      schemaNames.add(schemaName);
    }

    return schemaStatements;
  }

  /**
   * Uses the same duplicate rule as validateSchemaStatements but with its own name set, so a
   * schema may appear once among the statements and once among the expressions without an error.
   */
  private List<MdxAuthorizationSchemaExpressionPP> validateSchemaExpressions(OlapRoleDefinitionValidationContext context, @Nullable MdxAuthorizationExpression authorization) {
    List<MdxAuthorizationSchemaExpressionPP> schemaExpressions = new ArrayList<>();
    if (authorization == null) {
      return schemaExpressions;
    }

    Set<String> schemaNames = new HashSet<>();
    for (MdxAuthorizationSchemaExpressionPP schemaExpression : authorization.getSchemaExpressions()) {

      String schemaName = schemaExpression.getName().toLowerCase();

      if (schemaNames.contains(schemaName)) {

        context.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID, "duplicated schema authorization : " + schemaExpression.getName());
        break;
      }

      schemaExpressions.add(schemaExpression);
      schemaNames.add(schemaName);
    }

    return schemaExpressions;
  }

}
