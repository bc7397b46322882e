package rallemex.common.credentials;

import org.jetbrains.annotations.Nullable;

/**
 * The credentials given to log in: a user information "name" or "name=role" (a role asked for)
 * and a password.
 */
public class CdCredentials {

    @Nullable
    public final String userName;
    @Nullable
    public final String userPassword;
    @Nullable
    public final String userRole;

    public CdCredentials(@Nullable final String userName, @Nullable final String userPassword, @Nullable final String userRole) {
        this.userName = userName;
        this.userPassword = userPassword;
        this.userRole = userRole;
    }

    /**
     * Splits at the first '=': "user=admin" gives name "user" and role "admin", "user=" gives no
     * role, "=admin" gives an empty name.
     */
    public static CdCredentials extractCredentials(@Nullable final String userInformation, @Nullable final String password) {
        if (userInformation == null) {
            return new CdCredentials(null, password, null);
        }
        final int pos = userInformation.indexOf('=');
        if (pos < 0) {
            return new CdCredentials(userInformation, password, null);
        }
        // Everything after the first '=' is the role, further '=' included.
        final String role = userInformation.substring(pos + 1);
        return new CdCredentials(userInformation.substring(0, pos), password, role.isEmpty() ? null : role);
    }

    @Override
    public String toString() {
        // A null name prints as "null"; the password is never printed.
        return userName + (userRole != null ? "=" + userRole : "");
    }
}
