/*
 * Base model for one entry of a docs repository, which subclasses report as a label or a doc; it
 * holds uuid, caption, parent label path, sharings, name and id URLs, and read-only and ghost
 * flags. ghost() lets a subclass derive a ghost, a read-only entity that keeps only uuid, caption
 * and parent path, after which the sharings and URL accessors throw. Read-only status combines the
 * stored flag, the ghost flag and a WEB_PUB repository type. Equality and hashing use the runtime
 * class and uuid alone.
 */
package rallemex.dorvefen.gwt.server.reporting.model;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.fs.OlapPath;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapDocsEntity {

	public static final CdProperty SHARINGS = new CdReadWriteProperty(OlapDocsDoc.class, "sharings", CdProperty.Access.FIELD);
	public static final CdProperty NAME_URL = new CdReadWriteProperty(OlapDocsDoc.class, "nameUrl", CdProperty.Access.FIELD);

	protected OlapDocsEntityRepositoryType repositoryType;

	private String uuid;
	private String caption;
	@Nullable
	private Date lastModified;
	//SHARINGS
	private List<OlapDocsSharing> sharings;
	//NAME_URL
	private String nameUrl;
	/**
	 * OlapPath form of the name URL, separate from the nameUrl string; neither setter updates the
	 * other.
	 */
	private OlapPath nameUrl_;

	private String idUrl;
	private OlapDocsLabelPath parentPath;
	private boolean readOnly;
	private boolean ghost;

	@Nullable
	private String requireTenantCacheBusting;

	@SuppressWarnings("UnusedDeclaration")
	protected OlapDocsEntity() {
	}

	protected OlapDocsEntity(OlapDocsEntityRepositoryType repositoryType) {
		this.repositoryType = repositoryType;
	}

	protected OlapDocsEntity(OlapDocsEntityRepositoryType repositoryType, String uuid, OlapDocsLabelPath parentPath, String caption) {
		this.repositoryType = repositoryType;
		this.uuid = uuid;
		this.parentPath = parentPath;
		this.caption = caption;
	}

	abstract public boolean isLabel();

	abstract public boolean isDoc();

	public boolean isDiscussions() {
		return false;
	}

	@Nullable
	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public OlapDocsDocFile getDocFile() {
		throw new CdShouldNotBeHereProgrammingException();
	}

	/**
	 * Throws instead of returning null; since setParentPath never stores null, only an entity
	 * whose path was never set, or was null at construction, reaches the throw.
	 */
	public OlapDocsLabelPath getParentPath() {
		if (parentPath == null) {
			throw new RuntimeException("internal error: label path not setup [uuid:" + getUuid() + "]!");
		}
		return parentPath;
	}

	/**
	 * Null is replaced by a new empty OlapDocsLabelPath.
	 */
	public void setParentPath(@Nullable OlapDocsLabelPath labelPath) {
		if (labelPath == null) {
			labelPath = new OlapDocsLabelPath();
		}
		this.parentPath = labelPath;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * Without a held list, returns a new empty list that is not stored, so adding to it leaves the
	 * entity unchanged.
	 */
	public List<OlapDocsSharing> getSharings() {
		assertNotGhost();
		return sharings == null ? new ArrayList<OlapDocsSharing>() : sharings;
	}

	public void setSharings(List<OlapDocsSharing> sharings) {
		assertNotGhost();
		this.sharings = sharings;
	}

	/**
	 * With a list held, builds a new one of the old entries then the given ones, e.g. [a] plus [b,
	 * c] gives [a, b, c]; with none held, keeps the given list itself. A null argument fails only
	 * when a list is held.
	 */
	public void addSharings(List<OlapDocsSharing> sharings) {
		assertNotGhost();
		if (this.sharings != null) {
			List<OlapDocsSharing> sharings_ = new ArrayList<>();
			sharings_.addAll(this.sharings);
			sharings_.addAll(sharings);
			this.sharings = sharings_;
		} else {
			this.sharings = sharings;
		}
	}

	public String getNameUrl() {
		assertNotGhost();
		return nameUrl;
	}

	public void setNameUrl(String nameUrl) {
		assertNotGhost();
		this.nameUrl = nameUrl;
	}

	public OlapPath getNameUrlX() {
		assertNotGhost();
		return nameUrl_;
	}

	public void setNameUrlX(OlapPath nameUrl) {
		assertNotGhost();
		this.nameUrl_ = nameUrl;
	}

	public String getIdUrl() {
		assertNotGhost();
		return idUrl;
	}

	public void setIdUrl(String idUrl) {
		assertNotGhost();
		this.idUrl = idUrl;
	}

	public boolean isReadOnly() {
		return isWebPub() || readOnly || ghost;
	}

	public void setReadOnly(boolean readOnly) {
		// Only clearing the flag is refused on a ghost; setGhost relies on setting it true.
		if (!readOnly && isGhost()) {
			throw new CdProgrammingException("internal error: a ghost cannot be read/write");
		}
		this.readOnly = readOnly;
	}

	public boolean isWebPub() {
		return repositoryType == OlapDocsEntityRepositoryType.WEB_PUB;
	}

	public boolean isFileSystem() {
		return repositoryType == OlapDocsEntityRepositoryType.FILE_SYSTEM;
	}

	public boolean isGhost() {
		return ghost;
	}

	/**
	 * Clearing ghost leaves readOnly as it is, so a former ghost stays read-only until
	 * setReadOnly(false).
	 */
	public void setGhost(boolean value) {
		this.ghost = value;
		if (value) {
			setReadOnly(true);
		}
	}

	protected void assertNotGhost() {
		if (isGhost()) {
			throw new CdProgrammingException("internal error : accessing a ghost's property!");
		}
	}

	abstract public OlapDocsEntity ghost();

	/**
	 * Sets ghost first, then copies through setters that skip assertNotGhost; a null parent path
	 * arrives as an empty path, and last modified, sharings and URLs are not copied.
	 */
	protected void restoreGhost(OlapDocsEntity ghost) {
		ghost.setGhost(true);
		ghost.setUuid(uuid);
		ghost.setCaption(caption);
		ghost.setParentPath(parentPath);
	}

	public void setRequireTenantCacheBusting(@Nullable String tenant) {
		this.requireTenantCacheBusting = tenant;
	}

	@Nullable
	public String getRequireTenantCacheBusting() {
		return requireTenantCacheBusting;
	}

	/**
	 * Equal only with the same runtime class and equal uuids, two null uuids counting as equal, so
	 * a label and a doc sharing a uuid differ.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		OlapDocsEntity that = (OlapDocsEntity) o;
		if (uuid != null ? !uuid.equals(that.uuid) : that.uuid != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return uuid != null ? uuid.hashCode() : 0;
	}

	@Override
	public String toString() {
		return caption + " : " + uuid;
	}

}
