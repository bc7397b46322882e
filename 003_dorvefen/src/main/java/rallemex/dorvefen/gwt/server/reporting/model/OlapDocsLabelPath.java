package rallemex.dorvefen.gwt.server.reporting.model;

import org.jetbrains.annotations.Nullable;
import rallemex.common.utils.CdPathEscapeUtils;
import rallemex.dorvefen.fs.OlapPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The path of a docs entity through its parent labels (top-down): each entry carries the label
 * entity class, the label UUID (i.e., the identifier of its node) and the label name. An empty
 * label path stands for the root.
 */
public class OlapDocsLabelPath {

    /**
     * One label of the path.
     */
    public static final class Entry {

        private final Class<? extends OlapDocsEntity> type;

        private final String uuid;

        private final String name;

        public Entry(Class<? extends OlapDocsEntity> type, String uuid, String name) {
            this.type = type;
            this.uuid = uuid;
            this.name = name;
        }

        public Class<? extends OlapDocsEntity> getType() {
            return type;
        }

        public String getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Entry)) return false;
            Entry entry = (Entry) o;
            // The entity type is not compared: a label and a dashboard label with the same UUID
            // and name are equal.
            return Objects.equals(uuid, entry.uuid) && Objects.equals(name, entry.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(uuid, name);
        }

        @Override
        public String toString() {
            return name + " [" + uuid + "]";
        }
    }

    /**
     * Top-down order: index 0 is the topmost label and the last entry is the label itself.
     */
    private final List<Entry> entries = new ArrayList<>();

    /**
     * The root (empty) path.
     */
    public OlapDocsLabelPath() {
    }

    /**
     * The label path of the given absolute node path: every prefix of the path is a label whose
     * UUID is the identifier of that prefix (e.g., /a/b gives the labels /a and /a/b).
     */
    public OlapDocsLabelPath(OlapPath absPath) {
        for (int ii = 0; ii < absPath.size(); ii++) {
            // Every entry is typed as a plain label here, whatever the node is.
            entries.add(new Entry(OlapDocsLabel.class, absPath.toUUID(ii), absPath.getName(ii).getName()));
        }
    }

    /**
     * The path of the given label itself: its parent path followed by the label.
     */
    public OlapDocsLabelPath(OlapDocsLabel label) {
        // The parent path must be set; its entries are copied, so later changes to either path do
        // not affect the other.
        entries.addAll(label.getParentPath().entries);
        entries.add(new Entry(label.getClass(), label.getUuid(), label.getCaption()));
    }

    private OlapDocsLabelPath(List<Entry> entries) {
        // Copies the list, so a subList view passed in is detached from the path it came from.
        this.entries.addAll(entries);
    }

    public void add(Class<? extends OlapDocsEntity> type, String uuid, String name) {
        entries.add(new Entry(type, uuid, name));
    }

    public List<Entry> getEntries() {
        // Read-only view: changes made later through add() still show through it.
        return Collections.unmodifiableList(entries);
    }

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * The last label (null for the root path).
     */
    @Nullable
    public Entry getLast() {
        return entries.isEmpty() ? null : entries.get(entries.size() - 1);
    }

    /**
     * The parent path (null for the root path).
     */
    @Nullable
    public OlapDocsLabelPath getParent() {
        if (entries.isEmpty()) {
            return null;
        }
        // A copy of all entries except the last; a one-label path gives the root (empty) path.
        return new OlapDocsLabelPath(entries.subList(0, entries.size() - 1));
    }

    /**
     * The path below the label having the given UUID: e.g., truncating /root/a/b at the UUID of
     * 'root' gives a/b. The path is returned unchanged (copied) when no label has that UUID.
     */
    public OlapDocsLabelPath truncate(String uuid) {
        for (int ii = 0; ii < entries.size(); ii++) {
            // Cuts at the first match from the top; a match on the last label gives the root path.
            if (Objects.equals(entries.get(ii).uuid, uuid)) {
                return new OlapDocsLabelPath(entries.subList(ii + 1, entries.size()));
            }
        }
        // Still a copy, so callers may change the result without touching this path.
        return new OlapDocsLabelPath(entries);
    }

    /**
     * The UUID of the last label ("" for the root path).
     */
    public String toUUID() {
        final Entry last = getLast();
        return last != null ? last.uuid : "";
    }

    /**
     * The label names as a simple path, e.g. "/a/b" ("" for the root path).
     */
    public String toSimplePath() {
        final StringBuilder sb = new StringBuilder();
        for (Entry entry : entries) {
            // Names are escaped for the simple path form; toErrorPath and toPath use the raw
            // names.
            sb.append('/').append(CdPathEscapeUtils.escapeSimplePathName(entry.name));
        }
        return sb.toString();
    }

    /**
     * The label names as an OlapPath.
     */
    public OlapPath toPath() {
        final String[] raw = new String[entries.size()];
        for (int ii = 0; ii < raw.length; ii++) {
            raw[ii] = entries.get(ii).name;
        }
        return OlapPath.createFromRawPath(raw);
    }

    /**
     * The label names as shown in an error message ("/" for the root path).
     */
    public String toErrorPath() {
        // The root is "/" here, whereas toSimplePath and toUUID give "" for it.
        if (entries.isEmpty()) {
            return "/";
        }
        final StringBuilder sb = new StringBuilder();
        for (Entry entry : entries) {
            sb.append('/').append(entry.name);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Entries are compared in order using Entry.equals, so types are ignored here too.
        return this == o || (o instanceof OlapDocsLabelPath && entries.equals(((OlapDocsLabelPath) o).entries));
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
