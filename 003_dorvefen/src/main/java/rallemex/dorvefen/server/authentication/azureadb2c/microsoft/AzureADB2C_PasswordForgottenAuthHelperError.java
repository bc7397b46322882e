package rallemex.dorvefen.server.authentication.azureadb2c.microsoft;

/**
 * Azure AD B2C answered the sign-in with AADB2C90118: the user clicked 'forgot password'; the
 * reset password user flow has to be started.
 */
public class AzureADB2C_PasswordForgottenAuthHelperError extends Exception {
    private static final long serialVersionUID = 2730166398460215719L;

    /**
     * Matched as a substring of the error_description parameter.
     */
    public static final String ERROR_CODE = "AADB2C90118";

    public AzureADB2C_PasswordForgottenAuthHelperError(String description) {
        super(description);
    }
}
