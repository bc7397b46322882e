/*
 * Java security policy that grants full rights to ordinary code and per-profile rights to code
 * loaded by DynamicClassLoader. Profiles are registered by id at construction. getPermissions
 * reads the profile id from the dynamic loader and returns that profile's permission set, or an
 * empty set when no profile has that id.
 */
package rallemex.dorvefen.server;

import rallemex.common.javacompiler.DynamicClassLoader;
import rallemex.dorvefen.cluster.node.facts.sparse.N_IntObjectHashMap;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import gnu.trove.TIntObjectHashMap;

import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;

public class DorveFenServerSecurityPolicy extends Policy {
    /**
     * Maps profile id to its permissions; a later profile with the same id replaces an earlier
     * one.
     */
    private final TIntObjectHashMap<PermissionCollection> allProfiles = (TIntObjectHashMap) new N_IntObjectHashMap();

    public DorveFenServerSecurityPolicy(DorveFenServerSecurityProfile... profiles) {
        // A null array and null entries are skipped, so the policy can be built with no profiles.
        if (profiles != null) {
            for (DorveFenServerSecurityProfile profile : profiles) {
                if (profile != null) {
                    allProfiles.put(profile.getId(), profile.getPermissions());
                }
            }
        }
    }

    @Override
    public boolean implies(ProtectionDomain domain, Permission permission) {
        // Delegates to Policy.implies, which tests the permission against what getPermissions
        // returns for the domain.
        return super.implies(domain, permission);
    }

    @Override
    public PermissionCollection getPermissions(ProtectionDomain domain) {
        // Domains whose loader is not a DynamicClassLoader, including those with a null loader,
        // fall through to AllPermission.
        ClassLoader cl = domain.getClassLoader();
        if (cl instanceof DynamicClassLoader) {
            DynamicClassLoader dcl = (DynamicClassLoader) cl;
            int profileId = dcl.getSecurityProfileId();
            CodeSource cs = domain.getCodeSource();
            OlapLoggers.SERVER_SANDBOX.debug("[sandbox] [" + profileId + "] : " + cs.toString());
            return pluginPermissions(profileId);
        }
        return applicationPermissions();
    }

    private PermissionCollection applicationPermissions() {
        Permissions permissions = new Permissions();
        permissions.add(new AllPermission());
        return permissions;
    }

    /**
     * An unknown profile id yields a new empty Permissions, so such code is granted nothing
     * instead of everything.
     */
    private PermissionCollection pluginPermissions(int profileId) {
        PermissionCollection perms = allProfiles.get(profileId);
        if (perms == null) {
            return new Permissions();
        }
        return perms;
    }
}
