package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.dorvefen.authentication.definition.OlapUserDefinition;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.pub.authentication.IOlapUserDefinitions;
import rallemex.dorvefen.pub.authentication.OlapAuthenticationServiceException;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;
import rallemex.dorvefen.ux.common.validation.UxValidationMessage;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Changes made to the user definitions of the authentication service.
 */
public abstract class UxUsersHelper {

	private UxUsersHelper() {
	}

	/**
	 * Refreshes the service with that definition replacing the one of the same UUID (added when
	 * there is none).
	 *
	 * @return null once done, else the errors the service reported
	 */
	@Nullable
	public static UxValidationResult saveUserDefinition(UxQueryContext queryContext, OlapUserDefinition user) {
		IOlapAuthenticationService service = queryContext.getAuthenticationService();

		List<OlapUserDefinition> definitions = new ArrayList<>(service.getSortedUserDefinitions());
		definitions.removeIf(definition -> definition.getUUID() != null && definition.getUUID().equals(user.getUUID()));
		definitions.add(user);
		return refresh(service, definitions, user.getName());
	}

	/**
	 * Refreshes the service with every definition but the one of that UUID.
	 *
	 * @return null once done, else the errors the service reported
	 */
	@Nullable
	public static UxValidationResult deleteUserDefinition(UxQueryContext queryContext, String uuid) {
		IOlapAuthenticationService service = queryContext.getAuthenticationService();

		List<OlapUserDefinition> definitions = new ArrayList<>(service.getSortedUserDefinitions());
		boolean removed = definitions.removeIf(definition -> uuid.equals(definition.getUUID()));
		if (!removed) {
			return null;
		}

		return refresh(service, definitions, uuid);
	}

	@Nullable
	private static UxValidationResult refresh(IOlapAuthenticationService service, List<OlapUserDefinition> definitions, String user) {
		IOlapUserDefinitions all = () -> definitions;
		try {
			service.refresh(all);
			return null;
		} catch (OlapAuthenticationServiceException ex) {
			OlapLoggers.AUTHENTICATION.error("[UX] users update [" + user + "] error", ex);
			UxValidationResult result = new UxValidationResult();
			List<String> errors = ex.getErrors();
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
