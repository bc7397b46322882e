/*
 * Holds a hierarchical path as an ordered list of OlapPathEntry names and converts it to and from
 * URL-encoded, UUID-escaped, simple-path, zip-entry and raw-array forms. The string parsers split
 * on "/", skip empty segments, unescape each one with the matching codec and pass the names to
 * create(List), which drops blank or "/" names. Most to-methods escape names the same way and join
 * them with leading slashes. Most operations return a new path, but replace edits the backing list
 * and getEntries hands it out, so such changes reach every holder of the instance.
 */
package rallemex.dorvefen.fs;

import rallemex.common.utils.CdPathEscapeUtils;
import rallemex.common.utils.CdStringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.Nullable;

public class OlapPath {

  public static final OlapPath ROOT = create();

  private final List<OlapPathEntry> entries;

  private OlapPath(List<OlapPathEntry> entries) {
    this.entries = entries;
  }

  /**
   * Copies the kept entries into a fresh list, so later changes to the caller's list, or to a
   * subList view from getParent or subPath, do not reach this path. An entry is dropped when its
   * trimmed name is empty or "/", but the untrimmed original is what gets kept: [" a", "/", ""]
   * gives one entry, " a".
   */
  public static OlapPath create(List<OlapPathEntry> entries) {
    List<OlapPathEntry> path = new ArrayList<>();
    if (entries != null) {
      for (OlapPathEntry entry : entries) {
        String name = entry.getName().trim();
        if (CdStringUtils.isEmpty(name) || name.equals("/")) {
          continue;
        }
        path.add(entry);
      }
    }
    return new OlapPath(path);
  }

  public static OlapPath create(OlapPathEntry... entries) {
    List<OlapPathEntry> path = new ArrayList<>();
    if (entries != null) {
      for (OlapPathEntry entry : entries) {
        path.add(entry);
      }
    }
    return create(path);
  }

  /**
   * Splits before decoding, so an encoded slash stays inside one name: "/a%2Fb/c" gives the
   * entries "a/b" and "c".
   */
  public static OlapPath createFromUrl(String url) {
    try {
      String[] parts = url.split("/");
      List<OlapPathEntry> entries = new ArrayList<>();
      for (int ii = 0; ii < parts.length; ii++) {
        String part = parts[ii];
        if (CdStringUtils.isEmpty(part)) {
          continue;
        }
        String entry = URLDecoder.decode(part, "UTF-8");
        entries.add(OlapPathEntry.create(entry));
      }
      return OlapPath.create(entries);
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException("unexpected missing UTF-8 encoding", ex);
    }
  }

  /**
   * URLEncoder turns "/" into %2F and a space into "+", which createFromUrl reverses; the empty
   * path gives "" rather than "/".
   */
  public String toURL() {
    if (entries.isEmpty()) {
      return "";
    }
    try {
      StringBuilder sb = new StringBuilder();
      for (OlapPathEntry entry : entries) {
        String name = entry.getName();
        String name_ = URLEncoder.encode(name, "UTF-8");
        sb.append("/").append(name_);
      }
      return sb.toString();
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException("UTF-8 not supported", ex);
    }
  }

  @Nullable
  public static OlapPath createFromUUID(@Nullable String uuid) {
    // Empty input gives null, not ROOT; "//" passes this check and, having no non-empty parts,
    // gives a new empty path.
    if (CdStringUtils.isEmpty(uuid)) {
      return null;
    }
    String[] parts = uuid.split("/");
    List<OlapPathEntry> entries = new ArrayList<>();
    for (int ii = 0; ii < parts.length; ii++) {
      String part = parts[ii];
      if (CdStringUtils.isEmpty(part)) {
        continue;
      }
      String name = CdPathEscapeUtils.unescapeUuidName(part);
      entries.add(OlapPathEntry.create(name));
    }
    return create(entries);
  }

  public String toUUID() {
    if (entries.isEmpty()) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    for (OlapPathEntry entry : entries) {
      String name = entry.getName();
      String name_ = CdPathEscapeUtils.escapeUuidName(name);
      sb.append("/").append(name_);
    }
    return sb.toString();
  }

  /**
   * Covers indexes 0 through pos inclusive: a/b/c with pos 1 gives "/a/b". pos must be below
   * size() or get throws IndexOutOfBoundsException; a negative pos gives "".
   */
  public String toUUID(int pos) {
    if (entries.isEmpty()) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    for (int ii = 0; ii <= pos; ii++) {
      OlapPathEntry entry = entries.get(ii);
      String name = entry.getName();
      String name_ = CdPathEscapeUtils.escapeUuidName(name);
      sb.append("/").append(name_);
    }
    return sb.toString();
  }

  /**
   * Only a zero-length array returns the shared ROOT; an array of empty strings yields a new empty
   * path, which still equals ROOT.
   */
  public static OlapPath createFromRawPath(String[] path) {
    if (path.length == 0) {
      return ROOT;
    }

    List<OlapPathEntry> entries = new ArrayList<>();
    for (String name : path) {
      if (CdStringUtils.isEmpty(name)) {
        continue;
      }
      entries.add(OlapPathEntry.create(name));
    }
    return create(entries);
  }

  public String[] toRawPath() {
    if (entries.isEmpty()) {
      return new String[0];
    }

    String[] raw = new String[entries.size()];
    for (int ii = 0; ii < entries.size(); ii++) {
      OlapPathEntry entry = entries.get(ii);
      String name = entry.getName();
      raw[ii] = name;
    }
    return raw;
  }

  @Nullable
  public static OlapPath createFromSimplePath(@Nullable String path) {
    // null returns null, but "" returns ROOT.
    if (path == null) {
      return null;
    }
    if (CdStringUtils.isEmpty(path)) {
      return ROOT;
    }

    String[] parts = path.split("/");
    List<OlapPathEntry> entries = new ArrayList<>();
    for (int ii = 0; ii < parts.length; ii++) {
      String part = parts[ii];
      if (CdStringUtils.isEmpty(part)) {
        continue;
      }
      String name = CdPathEscapeUtils.unescapeSimplePathName(part);
      entries.add(OlapPathEntry.create(name));
    }
    return create(entries);
  }

  public String toSimplePath() {
    if (entries.isEmpty()) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    for (OlapPathEntry entry : entries) {
      String name = entry.getName();
      String name_ = CdPathEscapeUtils.escapeSimplePathName(name);
      sb.append("/").append(name_);
    }
    return sb.toString();
  }

  public static OlapPath createFromZipPath(ZipFile zip, ZipEntry entry) {
    String path_ = entry.getName();
    // normalize with unixSeparator true collapses "." and ".." segments and doubled slashes and
    // uses "/" separators; the leading slash is cut so the name is split as a relative path.
    String pathN = FilenameUtils.normalize(path_, true);
    if (pathN.startsWith("/")) {
      pathN = pathN.substring(1);
    }
    return OlapPath.createFromZipPath(pathN);
  }

  public static OlapPath createFromZipPath(String path) {
    if (CdStringUtils.isEmpty(path)) {
      return ROOT;
    }
    String[] parts = path.split("/");
    List<OlapPathEntry> entries = new ArrayList<>();
    for (int ii = 0; ii < parts.length; ii++) {
      String part = parts[ii];
      if (CdStringUtils.isEmpty(part)) {
        continue;
      }
      String name = CdPathEscapeUtils.unescapeFileName(part);
      entries.add(OlapPathEntry.create(name));
    }
    return create(entries);
  }

  /**
   * The leading "/" from the join is cut, and directories get a trailing one: a and b give "a/b",
   * or "a/b/" for a directory. The empty path gives "" or "/".
   */
  public String toZipPath(boolean isDirectory) {
    StringBuilder sb = new StringBuilder();
    for (OlapPathEntry entry : entries) {
      String name = entry.getName();
      String name_ = CdPathEscapeUtils.escapeFileName(name);
      sb.append("/").append(name_);
    }
    String path = sb.toString();
    if (path.startsWith("/")) {
      path = path.substring(1);
    }
    if (isDirectory && ! path.endsWith("/")) {
      path += "/";
    }
    return path;
  }

  /**
   * Drops the leading slash, optionally swaps each "/" for slash, then escapes the whole string as
   * one file name: a/b with "_" becomes "a_b" before escaping.
   */
  public String toFileName(@Nullable String slash) {
    String path = toSimplePath();
    if (path.startsWith("/")) {
      path = path.substring(1);
    }
    if (slash != null) {
      path = path.replace(("/"), slash);
    }
    path = CdPathEscapeUtils.escapeFileName(path);
    return path;
  }

  public OlapPath prepend(OlapPathEntry entry) {
    List<OlapPathEntry> path = new ArrayList<>();
    path.add(entry);
    path.addAll(entries);
    return create(path);
  }

  public OlapPath append(OlapPathEntry... entries) {
    List<OlapPathEntry> path = new ArrayList<>();
    path.addAll(this.entries);
    if (entries != null) {
      for (OlapPathEntry entry : entries) {
        if (! CdStringUtils.isEmpty(entry.getName())) {
          path.add(entry);
        }
      }
    }
    return create(path);
  }

  public OlapPath append(OlapPath other) {
    List<OlapPathEntry> path = new ArrayList<>();
    path.addAll(this.entries);
    for (OlapPathEntry entry : other.entries) {
      if (CdStringUtils.isEmpty(entry.getName())) {
        continue;
      }
      path.add(entry);
    }
    return create(path);
  }

  /**
   * Only the last name gets value appended: a/b plus ".json" gives a/b.json; an empty path stays
   * empty.
   */
  public OlapPath addToLast(String value) {
    List<OlapPathEntry> path = new ArrayList<>();
    for (int ii = 0; ii < this.entries.size(); ii++) {
      OlapPathEntry entry = this.entries.get(ii);
      if (ii == entries.size() - 1) {
        path.add(OlapPathEntry.create(entry.getName() + value));
      } else {
        path.add(entry);
      }
    }
    return create(path);
  }

  /**
   * On an empty path the loop bound is -1, so the result is a new empty path, not an error; create
   * is bypassed, so the entries are copied without refiltering.
   */
  public OlapPath removeLast() {
    List<OlapPathEntry> entries_ = new ArrayList<>();
    for (int ii = 0; ii < entries.size() - 1; ii++) {
      entries_.add(entries.get(ii));
    }
    return new OlapPath(entries_);
  }

  /**
   * Edits this path's own list and returns this rather than a copy, so all holders see the change.
   * Every entry named from is replaced, and to is not filtered, so an empty to leaves an empty
   * entry in the path.
   */
  public OlapPath replace(String from, String to) {
    for (int ii = 0; ii < entries.size(); ii++) {
      OlapPathEntry entry = entries.get(ii);
      if (entry.getName().equals(from)) {
        entries.set(ii, OlapPathEntry.create(to));
      }
    }
    return this;
  }

  /**
   * With two or more entries it returns true once any name is neither empty nor "/", which holds
   * whenever the entries came through create.
   */
  public boolean hasParent() {
    if (entries.size() <= 1) {
      return false;
    }
    for (int ii = 0; ii < entries.size(); ii++) {
      OlapPathEntry entry = entries.get(ii);
      String name = entry.getName();
      if (! CdStringUtils.isNotEmpty(name)) {
        continue;
      }
      if (name.equals("/")) {
        continue;
      }
      return true;
    }
    return false;
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  /**
   * The empty path yields a new entry with an empty name, never null.
   */
  public OlapPathEntry getName() {
    if (entries.size() > 0) {
      return entries.get(entries.size() - 1);
    } else {
      return OlapPathEntry.create("");
    }
  }

  public OlapPathEntry getName(int pos) {
    return entries.get(pos);
  }

  @Nullable
  public OlapPath getParent() {
    // A one-entry path has no parent here, while getParentOrRoot returns ROOT for it.
    if (entries.size() > 1) {
      return create(entries.subList(0, entries.size() - 1));
    }
    return null;
  }

  public OlapPath getParentOrRoot() {
    if (entries.size() > 1) {
      return create(entries.subList(0, entries.size() - 1));
    }
    return ROOT;
  }

  public OlapPath subPath(int pos) {
    return create(entries.subList(pos, entries.size()));
  }

  public OlapPath subPath(int from, int to) {
    return create(entries.subList(from, to));
  }

  public List<OlapPathEntry> getEntries() {
    return entries;
  }

  public int size() {
    return entries.size();
  }

  /**
   * Aligns other with the tail: a/b/c ending with b/c gives offset 1 and compares b and c
   * pairwise; an empty other always matches.
   */
  public boolean endsWith(OlapPath other) {
    int offset = entries.size() - other.entries.size();
    if (offset >= 0) {
      for (int ii = 0; ii < other.entries.size(); ii++) {
        OlapPathEntry otherEntry = other.entries.get(ii);
        OlapPathEntry thisEntry = entries.get(offset + ii);
        if (!otherEntry.equals(thisEntry)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  public boolean startsWith(OlapPath other) {
    if (entries.size() >= other.entries.size()) {
      for (int ii = 0; ii < other.entries.size(); ii++) {
        OlapPathEntry otherEntry = other.entries.get(ii);
        OlapPathEntry thisEntry = entries.get(ii);
        if (!otherEntry.equals(thisEntry)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * a/b/c relative to a gives b/c; when other is not a prefix, this same instance is returned.
   */
  public OlapPath relativeTo(OlapPath other) {
    if (startsWith(other)) {
      List<OlapPathEntry> entries = new ArrayList<>();
      for (int ii = other.entries.size(); ii < this.entries.size(); ii++) {
        entries.add(this.entries.get(ii));
      }
      return create(entries);
    }
    return this;
  }

  /**
   * Unlike the other string forms, the empty path renders as "/"; toString relies on this.
   */
  public String toErrorPath() {
    if (entries.isEmpty()) {
      return "/";
    }

    StringBuilder sb = new StringBuilder();
    for (OlapPathEntry entry : entries) {
      sb.append("/").append(entry.toErrorPath());
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OlapPath olapPath = (OlapPath) o;
    return entries.equals(olapPath.entries);
  }

  @Override
  public int hashCode() {
    return entries.hashCode();
  }

  @Override
  public String toString() {
    return toErrorPath();
  }
}
