/*
 * Holds a many-to-many mapping from one list of members to another, merged as links arrive and
 * written to or read from a backup stream. Keys are ArrayLists, so lookups match by list contents
 * in order. add merges new target members into an existing entry without duplicates, and
 * commitDiff folds another instance's entries in through the same path. save and restore share one
 * layout: the definition, the entry count, then each key list and value list as a size followed by
 * pairs of a level index and a member index.
 */
package rallemex.dorvefen.builder;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderM2MDef;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestoreContext;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OlapBuilderM2M {

    private static long SHALLOW_SIZE_OF = -1L;
    private final OlapBuilderM2MDef definition;
    /**
     * Key lists are hashed by their contents, so a list must not change after it is used as a key.
     */
    private final Map<ArrayList<OlapMember>, ArrayList<OlapMember>> m2m;

    public OlapBuilderM2M(OlapBuilderM2MDef definition) {
        this(definition, new ConcurrentHashMap<>());
    }

    public OlapBuilderM2M(OlapBuilderM2MDef definition, Map<ArrayList<OlapMember>, ArrayList<OlapMember>> m2m) {
        this.definition = definition;
        this.m2m = m2m;
    }

    public int size() {
        return m2m.size();
    }

    public long sizeOf() {
        long size = SHALLOW_SIZE_OF != -1L ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        for (Map.Entry<ArrayList<OlapMember>, ArrayList<OlapMember>> entry : m2m.entrySet()) {
            size += sizeOf(entry.getKey());
            size += sizeOf(entry.getValue());
        }
        return size;
    }

    private long sizeOf(ArrayList<OlapMember> members) {
        return CdRamUsageEstimator.shallowSizeOfEx(members);
    }

    public OlapBuilderM2MDef getDefinition() {
        return definition;
    }

    public void trimToSize() {
        // Synchronized on the map itself, so trimming cannot interleave with add or commitDiff,
        // which lock the same object.
        synchronized (m2m) {
            m2m.forEach((k, v) -> v.trimToSize());
        }
    }

    public void add(ArrayList<OlapMember> from, ArrayList<OlapMember> to) {
        synchronized (m2m) {
            ArrayList<OlapMember> to_ = m2m.get(from);
            // A new key stores the caller's to list itself, so later merges for that key append to
            // that same list.
            if (to_ == null)
                m2m.put(from, to);
            else {
                for (OlapMember member : to)
                    if (!to_.contains(member))
                        to_.add(member);
            }
        }
    }

    public void commitDiff(OlapBuilderM2M diff) {
        synchronized (m2m) {
            // add takes the same monitor again, which Java allows because intrinsic locks are
            // reentrant.
            for (Map.Entry<ArrayList<OlapMember>, ArrayList<OlapMember>> entry : diff.m2m.entrySet())
                add(entry.getKey(), entry.getValue());
        }
    }

    public ArrayList<OlapMember> get(List<OlapMember> from) {
        // Any List with equal elements in the same order finds the entry; an unknown key gives
        // null.
        return m2m.get(from);
    }

    public void save(M_BackupContext context, S_BackupOutputStream out) throws IOException {
        OlapLoggers.BACKUP.info("[backup] saving m2m for schema [" + context.getSchemaName() + "] [" + definition.getM2m().getCubeName() + "]");
        definition.save(out);
        // The entry count goes first so restore knows how many key/value pairs to read.
        out.writeInt(m2m.size());
        for (Map.Entry<ArrayList<OlapMember>, ArrayList<OlapMember>> entry : m2m.entrySet()) {
            save(out, entry.getKey());
            save(out, entry.getValue());
        }
    }

    private void save(S_BackupOutputStream out, List<OlapMember> members) throws IOException {
        out.writeInt(members.size());
        for (OlapMember member : members) {
            OlapLevel level = member.getLevel();
            // Each member is written as two ints, its level's unique index and its unique index
            // within that level. restoreMembers reads them in the same order and resolves them
            // through the schema.
            int levelIndex = level.getUniqueIndex();
            int uniqueLevelMemberIndex = member.getUniqueLevelMemberIndex();
            out.writeInt(levelIndex);
            out.writeInt(uniqueLevelMemberIndex);
        }
    }

    public static OlapBuilderM2M restore(M_RestoreContext context, S_BackupInputStream in) throws IOException {
        OlapBuilderM2MDef definition = OlapBuilderM2MDef.restore(context, in);
        // Uses a ConcurrentHashMap, as the one-argument constructor does, so a restored instance
        // behaves like a newly built one.
        Map<ArrayList<OlapMember>, ArrayList<OlapMember>> m2m = new ConcurrentHashMap<>();
        int count = in.readInt();
        for (int ii = 0; ii < count; ii++) {
            ArrayList<OlapMember> key = restoreMembers(context, in);
            ArrayList<OlapMember> value = restoreMembers(context, in);
            m2m.put(key, value);
        }

        return new OlapBuilderM2M(definition, m2m);
    }

    private static ArrayList<OlapMember> restoreMembers(M_RestoreContext context, S_BackupInputStream in) throws IOException {
        OlapSchema schema = context.getSchema();
        int count = in.readInt();
        ArrayList<OlapMember> members = new ArrayList<>(count);
        for (int ii = 0; ii < count; ii++) {
            int levelIndex = in.readInt();
            int uniqueLevelMemberIndex = in.readInt();
            OlapMember member = schema.getMember(levelIndex, uniqueLevelMemberIndex);
            members.add(member);
        }
        return members;
    }
}
