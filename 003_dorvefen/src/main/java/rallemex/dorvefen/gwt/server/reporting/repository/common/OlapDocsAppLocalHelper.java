/*
 * Decides what a docs session may do with an app-local entity: only entities of type APPLICATION
 * are restricted, and every other type gets full write access. Access comes from the sharing list
 * stored on the entity node, read by getPermissions, where a null result means no access. The
 * public checks turn that result into read, write or create answers.
 */
package rallemex.dorvefen.gwt.server.reporting.repository.common;

import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsPermissions;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsSharing;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsSessionR;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.repository.Node;
import rallemex.dorvefen.server.repository.RepositoryException;

import java.util.List;

public abstract class OlapDocsAppLocalHelper {
    private OlapDocsAppLocalHelper() {
    }

    /**
     * Any non-null permission counts as read access, so an entity shared only with other roles,
     * and without an everybody entry, is unreadable.
     */
    public static boolean hasReadAccess(OlapDocsSessionR session,
                                        OlapDocsAppLocalEntityType type,
                                        Node appLocalEntity) throws OlapDocsErrorException {
        OlapDocsPermissions perms = getPermissions(session, type, appLocalEntity);
        return perms != null;
    }

    public static boolean hasWriteAccess(OlapDocsSessionR session, OlapDocsAppLocalEntityType type, Node appLocalEntity) throws OlapDocsErrorException {
        OlapDocsPermissions perms = getPermissions(session, type, appLocalEntity);
        return perms == OlapDocsPermissions.WRITE;
    }

    /**
     * Path variant for a child of appLocalType: an application that does not exist yet counts as
     * writable, leaving creation rights to canCreateApplication.
     */
    public static boolean hasWriteAccess(OlapDocsSessionR session,
                                         OlapDocsAppLocalEntityType type,
                                         Node appLocalType,
                                         OlapPathEntry appLocalEntity) throws OlapDocsErrorException, RepositoryException {
        if (OlapDocsAppLocalEntityType.APPLICATION != type) {
            return true;
        }

        if (!appLocalType.hasNode(appLocalEntity)) {
            return true;
        }

        Node node = appLocalType.getNode(appLocalEntity);
        OlapDocsPermissions perms = getPermissions(session, type, node);
        return perms == OlapDocsPermissions.WRITE;
    }

    /**
     * Only a new application requires the session to be an app creator; an existing application,
     * or any non-application type, passes.
     */
    public static boolean canCreateApplication(OlapDocsSessionR session,
                                               OlapDocsAppLocalEntityType type,
                                               Node appLocalType,
                                               OlapPathEntry appLocalEntity) throws OlapDocsErrorException, RepositoryException {
        if (OlapDocsAppLocalEntityType.APPLICATION != type) {
            return true;
        }

        if (appLocalType.hasNode(appLocalEntity)) {
            return true;
        }

        return session.isAppCreator();
    }

    private static OlapDocsPermissions getPermissions(OlapDocsSessionR session,
                                                      OlapDocsAppLocalEntityType type,
                                                      Node appLocalEntity) throws OlapDocsErrorException {
        if (OlapDocsAppLocalEntityType.APPLICATION != type) {
            return OlapDocsPermissions.WRITE;
        }

        IOlapDocsRequestContext context = session.requestContext();
        // Document administrators get WRITE whatever the sharings say.
        if (context.isDocAdministrator()) {
            return OlapDocsPermissions.WRITE;
        }

        List<OlapDocsSharing> sharings = OlapDocsHelper.unmarshallSharings(appLocalEntity);
        if (sharings == null || sharings.isEmpty()) {
            // unrestricted
            return OlapDocsPermissions.WRITE;
        }

        OlapPrincipal user = context.getUser();

        OlapDocsSharing everybodySharing = null;
        // A role match returns at once, wherever it sits in the list, while an everybody entry is
        // only remembered, with the last one winning. Example: sharings [everybody, role sales]
        // give a sales user the sales permissions and any other user the everybody permissions.
        for (OlapDocsSharing sharing : sharings) {
            boolean isEverybody = OlapDocsHelper.isSharingEverybody(sharing);
            if (isEverybody) {
                everybodySharing = sharing;
                continue;
            }

            if (user.getRoleName().equals(sharing.getRoleName())) {
                return sharing.getPermissions();
            }
        }

        if (everybodySharing != null) {
            return everybodySharing.getPermissions();
        }

        // With no role match and no everybody entry the result is null, which every public check
        // treats as denied.
        return null;
    }
}
