package rallemex.dorvefen.authorization.meta;

import rallemex.dorvefen.pub.role.IOlapOnTheFlyRoleDescription;
import rallemex.dorvefen.pub.role.OlapOnTheFlyRoleDescriptionException;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * On-the-fly role whose schemas permissions are given as a flat authorization text.
 */
public class MetaOnTheFlyRoleDescription implements IOlapOnTheFlyRoleDescription<MetaAuthorizationDescription> {
    /**
     * Keep this value unchanged so that serialized roles can still be read.
     */
    private static final long serialVersionUID = 6620546961563651811L;

    @Nullable
    private final String tenantName;
    private final String userName;
    private final String roleName;
    /**
     * Each of these role names is stored as given and none is checked.
     */
    private final String roleNameForMdxExecutionProfile;
    private final String roleNameForDocs;
    private final MetaAuthorizationDescription description;
    @Nullable
    private final String dashboards;
    @Nullable
    private final String docs;

    public MetaOnTheFlyRoleDescription(@Nullable String tenantName, String userName, String roleName,
                                       String roleNameForMdxExecutionProfile, String roleNameForDocs,
                                       MetaAuthorizationDescription description, @Nullable String dashboards, @Nullable String docs)
            throws OlapOnTheFlyRoleDescriptionException {
        // Null, empty or whitespace-only text is rejected before any field is set. A null
        // description throws NullPointerException.
        if (StringUtils.isBlank(description.getSchemasPermissions())) {
            throw new OlapOnTheFlyRoleDescriptionException("missing schemas permissions for role [" + roleName + "] user [" + userName + "]");
        }
        this.tenantName = tenantName;
        this.userName = userName;
        this.roleName = roleName;
        this.roleNameForMdxExecutionProfile = roleNameForMdxExecutionProfile;
        this.roleNameForDocs = roleNameForDocs;
        this.description = description;
        this.dashboards = dashboards;
        this.docs = docs;
    }

    @Override
    @Nullable
    public String getTenantName() {
        return tenantName;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getRoleName() {
        return roleName;
    }

    @Override
    public String getRoleNameForMdxExecutionProfile() {
        return roleNameForMdxExecutionProfile;
    }

    @Override
    public String getRoleNameForDocs() {
        return roleNameForDocs;
    }

    @Override
    public MetaAuthorizationDescription getSchemasDescription() {
        return description;
    }

    @Override
    public String getSchemasDescriptionAsText() {
        return description.getSchemasPermissions();
    }

    @Override
    @Nullable
    public String getDashboards() {
        return dashboards;
    }

    @Override
    @Nullable
    public String getDocs() {
        return docs;
    }
}
