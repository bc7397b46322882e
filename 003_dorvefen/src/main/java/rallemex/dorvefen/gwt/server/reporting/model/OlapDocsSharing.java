package rallemex.dorvefen.gwt.server.reporting.model;

import java.io.Serializable;

/**
 * The permissions of a role on a document or folder; the role "&lt;everybody&gt;" stands for all
 * roles.
 */
public class OlapDocsSharing implements Serializable {
    private static final long serialVersionUID = -3360917632400728131L;

    /**
     * Matched by exact equals on the role name, so a role literally named this would stand for
     * every role.
     */
    public static final String EVERYBODY = "<everybody>";

    private String roleName;
    private OlapDocsPermissions permissions;

    /**
     * Leaves both fields null; only subclasses and reflection can call it.
     */
    protected OlapDocsSharing() {
    }

    public OlapDocsSharing(String roleName, OlapDocsPermissions permissions) {
        this.roleName = roleName;
        this.permissions = permissions;
    }

    public String getRoleName() {
        return roleName;
    }

    public OlapDocsPermissions getPermissions() {
        return permissions;
    }
}
