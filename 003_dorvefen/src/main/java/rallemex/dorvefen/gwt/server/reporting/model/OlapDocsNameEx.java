/*
 * Tree node naming a repository entry by type, uuid, path, name and optional last-modified date,
 * with a list of child nodes. Children are read through a read-only view or a sorted copy; the
 * static sort puts folders before other entries.
 */
package rallemex.dorvefen.gwt.server.reporting.model;

import rallemex.common.olap.OlapEntityType;
import rallemex.common.utils.CdStringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDocsNameEx {

	private final String uuid;
	private final String path;
	private final String name;
	@Nullable
	private final Date lastModified;

	private final OlapEntityType type;

	/**
	 * Held as passed, not copied, so later changes to the caller's list show through getChildren.
	 */
	private final List<OlapDocsNameEx> children;

	public OlapDocsNameEx(OlapEntityType type, String uuid, String path, String name) {
		this(type, uuid, path, name, null, new ArrayList<OlapDocsNameEx>());
	}

	public OlapDocsNameEx(OlapEntityType type, String uuid, String path, String name, @Nullable Date lastModified) {
		this(type, uuid, path, name, lastModified, new ArrayList<OlapDocsNameEx>());
	}

	public OlapDocsNameEx(OlapEntityType type, String uuid, String path, String name, List<OlapDocsNameEx> children) {
		this(type, uuid, path, name, null, children);
	}

	public OlapDocsNameEx(OlapEntityType type, String uuid, String path, String name, @Nullable Date lastModified, List<OlapDocsNameEx> children) {
		this.type = type;
		this.uuid = uuid;
		this.path = path;
		this.name = name;
		this.lastModified = lastModified;
		this.children = children;
	}

	public OlapEntityType getType() {
		return type;
	}

	public boolean isFolder() {
		return type == OlapEntityType.REPORT_FOLDER;
	}

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	@Nullable
	public Date getLastModified() {
		return lastModified;
	}

	public List<OlapDocsNameEx> getChildren() {
		return Collections.unmodifiableList(children);
	}

	/**
	 * Sorts a copy, so the stored order is left unchanged.
	 */
	public List<OlapDocsNameEx> getSortedChildren() {
		return sort(new ArrayList<>(children));
	}

	/**
	 * Sorts the given list in place and returns it: REPORT_FOLDER entries first, then the rest,
	 * each group by case-insensitive name; e.g. [b.rpt, folder Z, a.rpt, folder c] becomes [c, Z,
	 * a.rpt, b.rpt]. Equal names keep input order, as Collections.sort is stable.
	 */
	public static List<OlapDocsNameEx> sort(List<OlapDocsNameEx> names) {
		Collections.sort(names, new Comparator<OlapDocsNameEx>() {
			@Override
			public int compare(OlapDocsNameEx o1, OlapDocsNameEx o2) {
				if (o1.isFolder()) {
					if (o2.isFolder()) {
						return o1.getName().compareToIgnoreCase(o2.getName());
					} else {
						return -1;
					}
				} else {
					if (o2.isFolder()) {
						return 1;
					} else {
						return o1.getName().compareToIgnoreCase(o2.getName());
					}
				}
			}
		});
		return names;
	}

	/**
	 * An empty pattern, as CdStringUtils.isEmpty judges it, matches everything; otherwise a
	 * case-insensitive substring test on the name, e.g. "q1" accepts "Sales Q1".
	 */
	public boolean isAccepting(String pattern) {
		if (CdStringUtils.isEmpty(pattern)) {
			return true;
		}
		return name.toLowerCase().contains(pattern.toLowerCase());
	}

	@Override
	public String toString() {
		return name;
	}

}
