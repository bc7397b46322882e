package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinitions;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionError;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.dorvefen.gwt.server.roles.OlapRoleDefinitionXmlBeanFileRepository;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authorization.IOlapPermissionsService;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;
import rallemex.dorvefen.ux.common.utils.UxUtils;
import rallemex.dorvefen.ux.common.validation.UxValidationMessage;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import jakarta.xml.bind.JAXBException;
import org.jetbrains.annotations.Nullable;

/**
 * The role definitions of the server (tenant), read from its roles directory.
 */
public abstract class UxRolesHelper {

  /**
   * Must stay equal to the name used in UxDownloadRolesFileQueryMeta.
   */
  static final String ROLES_FILE_NAME = "dorveFenRoles.icc-roles";

  private UxRolesHelper() {
  }

  /**
   * Reads the roles file on every call; nothing is cached here.
   */
  public static List<OlapRoleDefinition> getRoleDefinitions(UxQueryContext queryContext) {
    return getAllRoleDefinitions(queryContext).getDefinitions();
  }

  static OlapRoleDefinitions getAllRoleDefinitions(UxQueryContext queryContext) {
    File rolesDirectory = queryContext.getResolvedDirectories().getRolesDirectory();
    return new OlapRoleDefinitionXmlBeanFileRepository(rolesDirectory).unmarshallExistingRoleDefinitions();
  }

  static File getRolesFile(UxQueryContext queryContext) {
    return new File(queryContext.getResolvedDirectories().getRolesDirectory(), ROLES_FILE_NAME);
  }

  /**
   * Applies the definitions to the permissions service and, once applied, writes them to the roles file.
   *
   * @return null once done, else the errors met
   */
  @Nullable
  static UxValidationResult saveRoleDefinitions(UxQueryContext queryContext, OlapRoleDefinitions definitions) {
    // Marshalled first, so a set that cannot be written as XML is refused before anything is
    // applied.
    StringWriter writer = new StringWriter();
    try {
      CdXmlUtils.marshall(writer, definitions, OlapRoleDefinitions.class);
    } catch (JAXBException ex) {
      OlapLoggers.AUTHORIZATION.error("[UX] roles save error", ex);
      // String.valueOf turns a null exception message into "null" rather than failing.
      return error(String.valueOf(ex.getMessage()));
    }
    return saveRolesFile(queryContext, definitions, writer.toString());
  }

  /**
   * Parses the content of a roles file, applies it then writes it as is to the roles file.
   *
   * @return null once done, else the errors met
   */
  @Nullable
  static UxValidationResult saveRolesFile(UxQueryContext queryContext, String content) {
    OlapRoleDefinitions definitions;
    try {
      // A document that parses to some other type also counts as a parse error, through the
      // ClassCastException.
      definitions = (OlapRoleDefinitions) CdXmlUtils.unmarshall(getRolesFile(queryContext), new StringReader(content), new Class<?>[]{OlapRoleDefinitions.class});
    } catch (JAXBException | ClassCastException ex) {
      OlapLoggers.AUTHORIZATION.error("[UX] roles file parse error", ex);
      return error(String.valueOf(ex.getMessage()));
    }
    // The text as given is written, not a re-marshalled form, so its layout is kept.
    return saveRolesFile(queryContext, definitions, content);
  }

  @Nullable
  private static UxValidationResult saveRolesFile(UxQueryContext queryContext, OlapRoleDefinitions definitions, String content) {
    IOlapPermissionsService service = queryContext.getApplicationContext().getRolePermissionsService();
    // Applying comes before writing: a refused set leaves the file on disk unchanged. A write that
    // fails after this leaves the new permissions applied while the file still holds the old ones.
    if (!service.applyPermissions(queryContext.getOlapEngineRequestContext(), definitions)) {
      return UxUtils.setupValidationResult(queryContext, queryContext.getOlapBabylonService(),
          new OlapRoleDefinitionError(OlapRoleDefinitionErrorCode.APPLICATIONS_PERMISSIONS_SETUP_ERROR));
    }
    try {
      // Replaces the whole file, in UTF-8 as UxRolesFileQuery reads it.
      Files.writeString(getRolesFile(queryContext).toPath(), content, StandardCharsets.UTF_8);
      return null;
    } catch (IOException ex) {
      OlapLoggers.AUTHORIZATION.error("[UX] roles file write error", ex);
      return error(String.valueOf(ex.getMessage()));
    }
  }

  /**
   * A single error message with no field attached.
   */
  private static UxValidationResult error(String message) {
    UxValidationResult result = new UxValidationResult();
    result.add(new UxValidationMessage(UxStyleLevel.ERROR, null, null, message));
    return result;
  }
}
