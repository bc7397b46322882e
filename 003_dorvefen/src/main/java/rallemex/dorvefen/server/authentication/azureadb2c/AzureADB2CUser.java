/*
 * Holds the name, role names and optional locale that setupAzureUser reads from the token and
 * Graph, and that setupPrincipal turns into a principal.
 */
package rallemex.dorvefen.server.authentication.azureadb2c;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class AzureADB2CUser {
	
	private final String name;
	private final List<String> roles;
	private final @Nullable Locale locale;
	
	public AzureADB2CUser(
			final String name,
			final List<String> roles,
			final @Nullable Locale locale) {
		this.name = name;
		this.roles = roles;
		this.locale = locale;
	}
	
	public String getName() {
		return this.name;
	}
	
	public List<String> getRoles() {
		return this.roles;
	}

	public @Nullable Locale getLocale() {
		return locale;
	}
}
