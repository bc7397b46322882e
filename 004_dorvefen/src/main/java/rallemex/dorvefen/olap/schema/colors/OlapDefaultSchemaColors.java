/*
 * Assigns colors to OLAP members from rules keyed by dimension, hierarchy, level, name and unique
 * name, held in a tree with one level per attribute in that order. addColor turns null keys into
 * empty strings, which act as wildcards, and files each color under the deepest non-empty key.
 * onProcessingDone then collapses levels that only pass everything on to a wildcard child.
 * getColor walks the tree for a member and, at every level, prefers a match on the member's own
 * key over the wildcard. Because trimming can replace the root, an addColor call made after
 * onProcessingDone starts at whatever level the trimmed root is.
 */
package rallemex.dorvefen.olap.schema.colors;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.entity.result.model.IMember;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class OlapDefaultSchemaColors extends OlapSchemaColors {
    /**
     * Root of the rule tree; before trimming it matches on the dimension name, after trimming it
     * may be any deeper level.
     */
    private TreeLevel treeLevel = new TreeLevel("Dimension", IMember::getDimensionNameX);

    public OlapDefaultSchemaColors() {
        // Builds a template chain: addLevel links the receiver to its argument and returns the
        // argument, so the chain reads Dimension, Hierarchy, Level, Name, UniqueName. Only the
        // root holds rules; the other four instances are templates copied whenever a child node is
        // created.
        treeLevel
                .addLevel(new TreeLevel("Hierarchy", IMember::getHierarchyNameX))
                .addLevel(new TreeLevel("Level", IMember::getLevelNameX))
                .addLevel(new TreeLevel("Name", IMember::getNameX))
                .addLevel(new TreeLevel("UniqueName", IMember::getUniqueNameX));
    }

    @Override
    public void onProcessingStarted() {
    }

    @Override
    public void addColor(@Nullable Comparable color,
                         @Nullable Comparable name,
                         @Nullable Comparable level,
                         @Nullable Comparable hierarchy,
                         @Nullable Comparable dimension,
                         @Nullable Comparable uniqueName) {
        // A null value becomes the empty string, the tree's wildcard key. Example: a rule that
        // gives only the name Sales produces the tags "", "", "", "sales", "" in
        // dimension-to-unique-name order.
        doAddColor(
                color != null ? color.toString() : "",
                name != null ? name.toString().toLowerCase() : "",
                level != null ? level.toString().toLowerCase() : "",
                hierarchy != null ? hierarchy.toString().toLowerCase() : "",
                dimension != null ? dimension.toString().toLowerCase() : "",
                uniqueName != null ? uniqueName.toString().toLowerCase() : "");
    }

    private void doAddColor(String color, String name, String level, String hierarchy, String dimension, String uniqueName) {
        // Tag order must match the template chain: index 0 is consumed by the root level, index 1
        // by its child, and so on.
        treeLevel.addColor(color, 0, dimension, hierarchy, level, name, uniqueName);
    }

    @Override
    public void onProcessingDone() {
        // The result is reassigned because trim can return a descendant instead of this node.
        treeLevel = treeLevel.trim();
    }

    @Override
    @Nullable
    public String getColor(IMember member) {
        return treeLevel.getColor(member);
    }

    private static class TreeLevelInfo {
        final String info;
        final Function<IMember, String> getNameFor;
        /**
         * Template for the next deeper level; null on the UniqueName template, which ends the
         * chain.
         */
        protected TreeLevelInfo nextLevelForInfo;

        public TreeLevelInfo(String info, Function<IMember, String> getNameFor) {
            this.info = info;
            this.getNameFor = getNameFor;
        }

    }

    private static class TreeLevel extends TreeLevelInfo {
        public static final String WILDCARD = "";
        /**
         * Colors for rules that end at this level, keyed by this level's tag; the empty key holds
         * the wildcard color.
         */
        private final TreeMap<String, String> colors = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /**
         * Child levels for rules that continue deeper, keyed by this level's tag, including the
         * empty wildcard key.
         */
        private final Map<String, TreeLevel> nextTreeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);


        TreeLevel(String info, Function<IMember, String> getNameFor) {
            super(info, getNameFor);
        }

        /**
         * Creates a fresh node from a template: it takes the key function and the next-template
         * link but starts with empty maps.
         */
        TreeLevel(TreeLevelInfo copy) {
            super(copy.info, copy.getNameFor);
            this.nextLevelForInfo = copy.nextLevelForInfo;
        }

        TreeLevel addLevel(TreeLevel treeLevel) {
            nextLevelForInfo = treeLevel;
            return treeLevel;
        }

        @Nullable
        String getColor(IMember member) {
            // Resolution order at each level: the subtree under the member's own tag, then this
            // level's color for that tag, then the wildcard subtree, then the wildcard color. A
            // deeper specific match therefore beats a broader color here. Example: the rule with
            // only name sales passes the wildcard at the first three levels and matches Sales at
            // the Name level. Returns null when nothing matches.
            String tagForLevel = getNameFor.apply(member);
            if (tagForLevel != null) {
                TreeLevel level = nextTreeMap.get(tagForLevel);
                if (level != null) {
                    String color = level.getColor(member);
                    if (color != null) {
                        return color;
                    }
                }
                String color = colors.get(tagForLevel);
                if (color != null) {
                    return color;
                }
            }
            // A null key from the member goes straight to the wildcard branches.
            TreeLevel wildCardLevel = nextTreeMap.get(WILDCARD);
            if (wildCardLevel != null) {
                String color = wildCardLevel.getColor(member);
                if (color != null) {
                    return color;
                }
            }
            return colors.get(WILDCARD);
        }

        void addColor(String color, int idx, String... levelTags) {
            // The color is stored at the last non-empty tag, so trailing empty tags create no
            // nodes. A second rule with the same tags overwrites the first color.
            String levelTag = levelTags[idx].trim();
            if (nextTagsAreEmpty(idx + 1, levelTags)) {
                colors.put(levelTag, color);
            } else {
                nextTreeMap.computeIfAbsent(levelTag, s -> new TreeLevel(nextLevelForInfo))
                        .addColor(color, idx + 1, levelTags);
            }
        }

        @Nullable
        private TreeLevel getNextIfEmpty() {
            // A level can be skipped when it has no colors and its single child is the wildcard
            // one, because getColor would then fall through to that child for any member.
            if (colors.isEmpty() && nextTreeMap.size() == 1 && nextTreeMap.get(TreeLevel.WILDCARD) != null) {
                return nextTreeMap.get(TreeLevel.WILDCARD);
            }
            return null;
        }

        private boolean nextTagsAreEmpty(int idx, String[] levelTags) {
            for (int i = idx; i < levelTags.length; i++) {
                String levelTag = levelTags[i];
                if (CdStringUtils.isNotEmpty(levelTag)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String toString() {
            return "TreeLevel{" +
                    "info='" + info + '\'' +
                    '}';
        }

        /**
         * Skips chains of such levels recursively, then trims every remaining child in place.
         */
        TreeLevel trim() {
            TreeLevel simplify = getNextIfEmpty();
            if (simplify != null) {
                return simplify.trim();
            }
            nextTreeMap.replaceAll((s, treeLevel) -> treeLevel.trim());
            return this;
        }
    }
}
