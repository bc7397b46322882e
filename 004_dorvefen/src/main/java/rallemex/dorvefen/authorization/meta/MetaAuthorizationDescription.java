package rallemex.dorvefen.authorization.meta;

import java.io.Serializable;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The schemas permissions of an on-the-fly role as a flat authorization text (one statement a line).
 */
public class MetaAuthorizationDescription implements Serializable {
    /**
     * Keep this value unchanged so that serialized descriptions can still be read.
     */
    private static final long serialVersionUID = -7007869016358770617L;

    private final String userName;
    /**
     * A null locale is allowed.
     */
    @Nullable
    private final Locale locale;
    private final String roleName;
    /**
     * This is not checked here. MetaOnTheFlyRoleDescription rejects a blank text.
     */
    private final String schemasPermissions;

    public MetaAuthorizationDescription(String userName, @Nullable Locale locale, String roleName, String schemasPermissions) {
        this.userName = userName;
        this.locale = locale;
        this.roleName = roleName;
        this.schemasPermissions = schemasPermissions;
    }

    public String getUserName() {
        return userName;
    }

    @Nullable
    public Locale getLocale() {
        return locale;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getSchemasPermissions() {
        return schemasPermissions;
    }
}
