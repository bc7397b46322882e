/*
 * Supplies case-insensitive equality and hashing for String names, plus a Trove hashing strategy
 * so Trove maps and sets can key names that way.
 */
package rallemex.dorvefen.olap.util;

import gnu.trove.TObjectHashingStrategy;

public abstract class OlapCaseInsensitiveName {
    public static final TObjectHashingStrategy<String> HASHING_STRATEGY = new TObjectHashingStrategy<>() {
        private static final long serialVersionUID = -1090584435487693725L;

        @Override
        public int computeHashCode(String name) {
            return OlapCaseInsensitiveName.hashCode(name);
        }

        @Override
        public boolean equals(String name1, String name2) {
            return OlapCaseInsensitiveName.equals(name1, name2);
        }
    };

    public static boolean equals(String s1, String s2) {
        return s1.equalsIgnoreCase(s2);
    }

    public static int hashCode(String name) {
        // Lower-casing before hashing puts names that equalsIgnoreCase treats as equal, such as
        // "Sales" and "SALES", in the same bucket.
        return name.toLowerCase().hashCode();
    }
}
