package rallemex.dorvefen.ux.admin.queries.tenants;

import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.tenants.OlapTenantDefinition;
import rallemex.dorvefen.tenants.OlapTenantDefinitions;
import rallemex.dorvefen.tenants.OlapTenantManager;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;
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
 * Changes made to the tenant definitions: written to the tenants file, then handed to the tenant manager.
 */
abstract class UxTenantsHelper {

  /**
   * Static helpers only; never instantiated.
   */
  private UxTenantsHelper() {
  }

  @Nullable
  static File getTenantsFile(UxQueryContext queryContext) {
    // Null when no tenants directory is resolved. Reading then reports file not found, and writing
    // fails with an error.
    File directory = queryContext.getResolvedDirectories().getTenantsDirectory();
    return directory != null ? new File(directory, "dorveFenTenants.icc-tenants") : null;
  }

  /**
   * The current definitions but the one of that UUID, plus the given one (when not null).
   */
  @Nullable
  static UxValidationResult saveTenantDefinitions(UxQueryContext queryContext, @Nullable String uuid, @Nullable OlapTenantDefinition tenant) {
    OlapTenantDefinitions definitions = new OlapTenantDefinitions();
    List<OlapTenantDefinition> all = definitions.getTenantDefinitions();
    all.addAll(queryContext.getTenantManager().getTenantDefinitions());
    // Removing by UUID first makes saving an existing tenant replace it rather than duplicate it.
    // A null UUID removes nothing.
    all.removeIf(definition -> uuid != null && uuid.equals(definition.getUUID()));
    // A null tenant only removes.
    if (tenant != null) {
      all.add(tenant);
    }
    StringWriter writer = new StringWriter();
    try {
      // The whole list becomes XML, and that text is what gets written to the file.
      CdXmlUtils.marshall(writer, definitions, OlapTenantDefinitions.class);
    } catch (JAXBException ex) {
      OlapLoggers.GENERAL.error("[UX] tenants save error", ex);
      return error(String.valueOf(ex.getMessage()));
    }
    // No revision check, since the list was just built from the manager's current definitions.
    return save(queryContext, null, definitions, writer.toString());
  }

  /**
   * Parses the content of a tenants file and saves it as is; refused when the definitions changed
   * since the revision it was read at.
   */
  @Nullable
  static UxValidationResult saveTenantsFile(UxQueryContext queryContext, @Nullable Integer revNumber, String content) {
    OlapTenantDefinitions definitions;
    try {
      // A root element of another type shows up as a ClassCastException and is reported like a
      // parse error.
      definitions = (OlapTenantDefinitions) CdXmlUtils.unmarshall(getTenantsFile(queryContext), new StringReader(content), new Class<?>[]{OlapTenantDefinitions.class});
    } catch (JAXBException | ClassCastException ex) {
      OlapLoggers.GENERAL.error("[UX] tenants file parse error", ex);
      return error(String.valueOf(ex.getMessage()));
    }
    // The text is written as sent rather than re-marshalled, so its layout and XML comments are
    // kept.
    return save(queryContext, revNumber, definitions, content);
  }

  @Nullable
  private static UxValidationResult save(UxQueryContext queryContext, @Nullable Integer revNumber, OlapTenantDefinitions definitions, String content) {
    OlapTenantManager manager = queryContext.getTenantManager();
    // The Integer is compared by value through unboxing. On a mismatch nothing is written and the
    // manager is untouched.
    if (revNumber != null && revNumber != manager.getRevisionNumber()) {
      return error("tenants changed since revision [" + revNumber + "] (current: " + manager.getRevisionNumber() + ")");
    }
    File file = getTenantsFile(queryContext);
    try {
      // A missing directory takes the write-error path, so the reply is the same.
      if (file == null) {
        throw new IOException("no tenants directory");
      }
      Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    } catch (IOException ex) {
      OlapLoggers.GENERAL.error("[UX] tenants file write error", ex);
      return error(String.valueOf(ex.getMessage()));
    }
    // The manager gets the definitions only after the write succeeded. A failed write leaves its
    // definitions as they were.
    manager.setTenantDefinitions(definitions);
    // Null means success.
    return null;
  }

  /**
   * A single error message, attached to no field.
   */
  private static UxValidationResult error(String message) {
    UxValidationResult result = new UxValidationResult();
    result.add(new UxValidationMessage(UxStyleLevel.ERROR, null, null, message));
    return result;
  }
}
