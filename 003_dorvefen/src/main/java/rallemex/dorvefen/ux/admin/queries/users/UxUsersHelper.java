package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.authentication.definition.OlapUserDefinition;
import rallemex.dorvefen.authentication.definition.OlapUserDefinitions;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.pub.authentication.IOlapUserDefinitions;
import rallemex.dorvefen.pub.authentication.OlapAuthenticationServiceException;
import rallemex.dorvefen.pub.principal.OlapPrincipalPhoto;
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
import java.util.function.Predicate;

import jakarta.xml.bind.JAXBException;
import org.jetbrains.annotations.Nullable;

/**
 * Changes made to the user definitions of the authentication service.
 */
public abstract class UxUsersHelper {

	/**
	 * The users file, in the users directory of the context. UxDownloadUsersFileQueryMeta repeats
	 * this literal.
	 */
	static final String USERS_FILE_NAME = "dorveFenUsers.icc-users";

	private UxUsersHelper() {
	}

	/**
	 * Refreshes the service with that definition replacing the one of the same UUID (added when
	 * there is none), then writes the users file.
	 *
	 * @return null once done, else the errors the service reported
	 */
	@Nullable
	public static UxValidationResult saveUserDefinition(UxQueryContext queryContext, OlapUserDefinition user) {
		return updateUsersFile(queryContext, user.getName(), definitions -> {
			// Only the first stored definition with the same UUID is replaced. A stored definition
			// without a UUID never matches.
			for (int ii = 0; ii < definitions.size(); ii++) {
				OlapUserDefinition stored = definitions.get(ii);
				if (stored.getUUID() != null && stored.getUUID().equals(user.getUUID())) {
					definitions.set(ii, user.copyToStore(stored));
					return true;
				}
			}
			// With no match the definition is appended; the result tells updateUsersFile whether
			// anything changed.
			return definitions.add(user.copyToStore(null));
		});
	}

	/**
	 * Replaces the photo of that user (none when null), the other user definitions kept.
	 *
	 * @return null once done, else the errors the service reported
	 */
	@Nullable
	public static UxValidationResult saveUserPhoto(UxQueryContext queryContext, OlapUserDefinition user, @Nullable OlapPrincipalPhoto photo) {
		// The photo is set on the given definition itself before it is saved.
		user.setUserPhoto(photo);
		return saveUserDefinition(queryContext, user);
	}

	/**
	 * Refreshes the service with every definition but the one of that UUID, then writes the users
	 * file.
	 *
	 * @return null once done, else the errors the service reported
	 */
	@Nullable
	public static UxValidationResult deleteUserDefinition(UxQueryContext queryContext, String uuid) {
		// When no UUID matches, removeIf returns false, and the service and the file are left as
		// they are.
		return updateUsersFile(queryContext, uuid, definitions -> definitions.removeIf(definition -> uuid.equals(definition.getUUID())));
	}

	/**
	 * The definitions of the users file (with their password hashes, which the service does not
	 * give away) changed, the service refreshed with them, then the file written.
	 */
	@Nullable
	private static UxValidationResult updateUsersFile(UxQueryContext queryContext, String user, Predicate<List<OlapUserDefinition>> change) {
		File file = new File(queryContext.getResolvedDirectories().getUsersDirectory(), USERS_FILE_NAME);
		try {
			OlapUserDefinitions definitions = (OlapUserDefinitions) CdXmlUtils.unmarshall(StandardCharsets.UTF_8.name(), file, OlapUserDefinitions.class);
			// No change: null is returned, and neither the service nor the file is touched.
			if (!change.test(definitions.getDefinitions())) {
				return null;
			}
			StringWriter content = new StringWriter();
			// Marshalled before the refresh, so a set that cannot be written fails before the
			// service changes.
			CdXmlUtils.marshall(content, definitions, OlapUserDefinitions.class);
			UxValidationResult errors = refresh(queryContext.getAuthenticationService(), definitions.getDefinitions(), user);
			// A set the service refuses leaves the file unwritten.
			if (errors != null) {
				return errors;
			}
			Files.writeString(file.toPath(), content.toString(), StandardCharsets.UTF_8);
			return null;
		} catch (JAXBException | IOException ex) {
			OlapLoggers.AUTHENTICATION.error("[UX] users file update [" + user + "] error", ex);
			return error(String.valueOf(ex.getMessage()));
		}
	}

	/**
	 * Refreshes the service with the definitions of the edited users file, then writes it as is.
	 *
	 * @return null once done, else the errors met
	 */
	@Nullable
	static UxValidationResult saveUsersFile(UxQueryContext queryContext, String content) {
		File file = new File(queryContext.getResolvedDirectories().getUsersDirectory(), USERS_FILE_NAME);
		OlapUserDefinitions definitions;
		try {
			definitions = (OlapUserDefinitions) CdXmlUtils.unmarshall(file, new StringReader(content), new Class<?>[]{OlapUserDefinitions.class});
		} catch (JAXBException | ClassCastException ex) {
			OlapLoggers.AUTHENTICATION.error("[UX] users file parse error", ex);
			return error(String.valueOf(ex.getMessage()));
		}
		// A file without a version, or with one below 2, is refused before the service sees it.
		if (definitions.getVersion() == null || definitions.getVersion() < 2) {
			return error("users: old format not migrated");
		}
		// The file name only labels the log entry.
		UxValidationResult errors = refresh(queryContext.getAuthenticationService(), definitions.getDefinitions(), file.getName());
		if (errors != null) {
			return errors;
		}
		try {
			// The text is written exactly as sent, and only once the service has accepted its
			// definitions.
			Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
			return null;
		} catch (IOException ex) {
			OlapLoggers.AUTHENTICATION.error("[UX] users file write error", ex);
			return error(String.valueOf(ex.getMessage()));
		}
	}

	private static UxValidationResult error(String message) {
		UxValidationResult result = new UxValidationResult();
		result.add(new UxValidationMessage(UxStyleLevel.ERROR, null, null, message));
		return result;
	}

	@Nullable
	private static UxValidationResult refresh(IOlapAuthenticationService service, List<OlapUserDefinition> definitions, String user) {
		// The service is given the changed list itself, not a copy.
		IOlapUserDefinitions all = () -> definitions;
		try {
			service.refresh(all);
			return null;
		} catch (OlapAuthenticationServiceException ex) {
			OlapLoggers.AUTHENTICATION.error("[UX] users update [" + user + "] error", ex);
			UxValidationResult result = new UxValidationResult();
			List<String> errors = ex.getErrors();
			// An exception without listed errors still yields one message, its own text.
			if (errors.isEmpty()) {
				result.add(new UxValidationMessage(UxStyleLevel.ERROR, null, null, String.valueOf(ex.getMessage())));
			}
			for (String error : errors) {
				result.add(new UxValidationMessage(UxStyleLevel.ERROR, null, null, error));
			}
			return result;
		}
	}
}
