/*
 * Restricted view of an OlapDocsSession: each method forwards its arguments to the wrapped session
 * and returns its result, letting any exception pass unchanged. It keeps no state or checks of its
 * own beyond the one session reference given at construction. The gizmo entity lookups always pass
 * false as the session's leading boolean argument, while NODE_ROOT_PATH, getNodeRoot and
 * getNodeRootReport let the caller choose bypassSwx.
 */
package rallemex.dorvefen.gwt.server.reporting.repository;

import rallemex.common.version.CdVersion;
import rallemex.dorvefen.fs.OlapAttachment;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsEntityRepositoryType;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsPermissions;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.server.repository.Node;
import rallemex.dorvefen.server.repository.PathHelper;
import rallemex.dorvefen.server.repository.RepositoryException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * RESTRICTED VERSION OF A SESSION
 */
public class OlapDocsSessionR {

	/**
	 * The only state; every permission, path and node answer comes from this session, so it
	 * reflects that session's user and request context.
	 */
	private final OlapDocsSession docsSession;

	public OlapDocsSessionR(OlapDocsSession docsSession) {
		this.docsSession = docsSession;
	}

	/**
	 * Unlike the doc variant below, this result is not marked nullable.
	 */
	public OlapDocsPermissions getLabelNodePermissions(Node node, @Nullable OlapDocsPermsBypass reportAppBypass) throws OlapDocsErrorException {
		return docsSession.getLabelNodePermissions(node, reportAppBypass);
	}

	@Nullable
	public OlapDocsPermissions getDocNodePermissions(Node node, @Nullable OlapDocsPermsBypass reportAppBypass) throws OlapDocsErrorException {
		return docsSession.getDocNodePermissions(node, reportAppBypass);
	}

	@Nullable
	public CdVersion getVersion() {
		return docsSession.getVersion();
	}

	public OlapDocsEntityRepositoryType getDocsType() {
		return docsSession.getDocsType();
	}

	public PathHelper pathHelper() {
		return docsSession.pathHelper();
	}

	public OlapPath[] getUsers() {
		return docsSession.getUsers();
	}

	/**
	 * Hands out the full request context, so role checks such as isSnapshotWriter, not wrapped
	 * here, stay reachable through it.
	 */
	public IOlapDocsRequestContext requestContext() {
		return docsSession.requestContext();
	}

	public boolean isAdministrator() {
		return docsSession.isAdministrator();
	}

	public boolean isDocAdministrator() {
		return docsSession.isDocAdministrator();
	}

	public boolean isLayersReader() {
		return docsSession.isLayersReader();
	}

	public boolean isLayersWriter() {
		return docsSession.isLayersWriter();
	}

	public boolean isAppCreator() {
		return docsSession.isAppCreator();
	}

	public String getUserName() {
		return docsSession.getUserName();
	}

	@Nullable
	public String getUserTenantName() {
		return docsSession.getUserTenantName();
	}

	public OlapPath NODE_ROOT_PATH(boolean bypassSwx) {
		return docsSession.NODE_ROOT_PATH(bypassSwx);
	}

	/**
	 * Declared final, so subclasses cannot change how the root node is reached.
	 */
	public final Node getNodeRoot(boolean bypassSwx) throws OlapDocsErrorException {
		return docsSession.getNodeRoot(bypassSwx);
	}

	public Node getNodeRootReport(boolean bypassSwx) throws OlapDocsErrorException {
		return docsSession.getNodeRootReport(bypassSwx);
	}

	public Node getNodeRootReportAppLocalEntity(OlapDocsAppLocalEntityType type) throws OlapDocsErrorException {
		return docsSession.getNodeRootReportAppLocalEntity(type);
	}

	public OlapPath NODE_ROOT_IC3_REPORT_DATA_PATH() {
		return docsSession.NODE_ROOT_IC3_REPORT_DATA_PATH();
	}

	/**
	 * Fixes the session's boolean argument to false, so callers cannot choose it; the three gizmo
	 * node getters below do the same.
	 */
	public OlapPath NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_PATH(OlapDocsGizmoEntityType gizmoEntityType) {
		return docsSession.NODE_ROOT_IC3_REPORT_GIZMOS_ENTITY_PATH(false, gizmoEntityType);
	}

	public Node getNodeRootReportData() throws OlapDocsErrorException {
		return docsSession.getNodeRootReportData();
	}

	public Node getNodeRootReportDataShared() throws OlapDocsErrorException {
		return docsSession.getNodeRootReportDataShared();
	}

	public Node getNodeRootReportDataUsers() throws OlapDocsErrorException {
		return docsSession.getNodeRootReportDataUsers();
	}

	/**
	 * Marked nullable and, unlike its siblings, declares no checked exception.
	 */
	@Nullable
	public Node getNodeRootReportDataUser() {
		return docsSession.getNodeRootReportDataUser();
	}

	public Node getNodeRootReportGizmosEntity(OlapDocsGizmoEntityType gizmoEntityType) throws OlapDocsErrorException {
		return docsSession.getNodeRootReportGizmosEntity(false, gizmoEntityType);
	}

	public Node getNodeRootReportGizmosEntityShared(OlapDocsGizmoEntityType gizmoEntityType) throws OlapDocsErrorException {
		return docsSession.getNodeRootReportGizmosEntityShared(false, gizmoEntityType);
	}

	public Node getNodeRootReportGizmosEntityUsers(OlapDocsGizmoEntityType gizmoEntityType) throws OlapDocsErrorException {
		return docsSession.getNodeRootReportGizmosEntityUsers(false, gizmoEntityType);
	}

	public Node getNode(OlapPath absPath) throws RepositoryException {
		return docsSession.getNode(absPath);
	}

	public Node getNodeByIdentifier(OlapPath patternUuid) throws RepositoryException {
		return docsSession.getNodeByIdentifier(patternUuid);
	}

	/**
	 * A null from the session is returned as is; callers must check it before use.
	 */
	@Nullable
	public OlapDocsPermissions getPermissions(OlapPath absPath) throws RepositoryException {
		return docsSession.getPermissions(absPath);
	}

	/**
	 * Forwards the temp directory, path and uuid list as given; a null result is returned
	 * unchanged, and RepositoryException or IOException propagate to the caller.
	 */
	@Nullable
	public OlapAttachment download(File tmpDirectory, OlapPath path, List<String> uuids) throws RepositoryException, IOException {
		return docsSession.download(tmpDirectory, path, uuids);
	}

}
