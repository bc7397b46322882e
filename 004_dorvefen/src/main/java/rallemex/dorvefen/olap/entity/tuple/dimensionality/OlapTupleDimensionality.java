package rallemex.dorvefen.olap.entity.tuple.dimensionality;

import rallemex.dorvefen.cluster.shared.schema.S_MemberDef;
import rallemex.dorvefen.cluster.shared.schema.S_TupleDimensionality;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;

import org.jetbrains.annotations.Nullable;

/**
 * The hierarchies of a tuple (or a set of tuples) as a bit set of their tuple dimensionality
 * indexes. Immutable once created.
 */
public class OlapTupleDimensionality implements S_TupleDimensionality {
  /**
   * Held without a copy. The bit set must not change after construction, or the hash stored below
   * no longer matches it.
   */
  private final OlapBitSet bits;
  private final int hash;

  public OlapTupleDimensionality(OlapBitSet bits) {
    this.bits = bits;
    // Computed once, which relies on the bits never changing.
    this.hash = bits.hashCode();
  }

  /**
   * The underlying bits; must not be modified.
   */
  @Override
  public OlapBitSet asBitSet() {
    return bits;
  }

  public long[] getWords() {
    return bits.toLongArray();
  }

  @Override
  public boolean isEmpty() {
    return bits.isEmpty();
  }

  @Override
  public int cardinality() {
    return bits.cardinality();
  }

  /**
   * Same value as cardinality: the number of hierarchies.
   */
  public int size() {
    return bits.cardinality();
  }

  public boolean get(int hierarchyIndex) {
    return bits.get(hierarchyIndex);
  }

  public boolean isIn(int hierarchyIndex) {
    return bits.get(hierarchyIndex);
  }

  public boolean isIn(OlapHierarchy hierarchy) {
    return bits.get(hierarchy.getTupleDimensionalityIndex());
  }

  public int nextSetBit(int fromIndex) {
    return bits.nextSetBit(fromIndex);
  }

  public boolean intersects(OlapTupleDimensionality other) {
    return bits.intersects(other.bits);
  }

  @Override
  public boolean isIn(S_MemberDef member) {
    return bits.get(member.getHierIdx());
  }

  @Override
  public OlapTupleDimensionality union(S_TupleDimensionality other) {
    // Works on a fresh bit set, so neither operand changes. The result is not cached, unlike in
    // OlapTupleDimensionalityFactory.createUnionEx.
    OlapBitSet union = new OlapBitSet();
    union.or(bits);
    union.or(other.asBitSet());
    return new OlapTupleDimensionality(union);
  }

  @Override
  public OlapTupleDimensionality and(S_TupleDimensionality other) {
    // Starts from a copy of this one's bits, so the and leaves both operands unchanged.
    OlapBitSet and = new OlapBitSet();
    and.or(bits);
    and.and(other.asBitSet());
    return new OlapTupleDimensionality(and);
  }

  /**
   * Compares by value, so it holds for equal instances even when they are not shared through a
   * cache.
   */
  public static boolean same(rallemex.dorvefen.olap.entity.tuple.OlapTuple tuple1, rallemex.dorvefen.olap.entity.tuple.OlapTuple tuple2) {
    return tuple1.getTupleDimensionality().equals(tuple2.getTupleDimensionality());
  }

  /**
   * The union with the other one (this one when null).
   */
  public OlapTupleDimensionality or(@Nullable OlapTupleDimensionality other) {
    return other == null ? this : union(other);
  }

  @Override
  public boolean equals(Object obj) {
    // The stored hash rejects most differing instances before the bits are compared.
    return this == obj || (obj instanceof OlapTupleDimensionality other && hash == other.hash && bits.equals(other.bits));
  }

  @Override
  public int hashCode() {
    return hash;
  }

  @Override
  public String toString() {
    return bits.toString();
  }
}
