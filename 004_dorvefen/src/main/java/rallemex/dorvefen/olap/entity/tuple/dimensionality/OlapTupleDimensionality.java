package rallemex.dorvefen.olap.entity.tuple.dimensionality;

import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;

import org.jetbrains.annotations.Nullable;

/**
 * The hierarchies of a tuple (or a set of tuples) as a bit set of their tuple dimensionality
 * indexes. Immutable once created.
 */
public class OlapTupleDimensionality {
  private final OlapBitSet bits;
  private final int hash;

  public OlapTupleDimensionality(OlapBitSet bits) {
    this.bits = bits;
    this.hash = bits.hashCode();
  }

  /**
   * The underlying bits; must not be modified.
   */
  public OlapBitSet asBitSet() {
    return bits;
  }

  public long[] getWords() {
    return bits.toLongArray();
  }

  public boolean isEmpty() {
    return bits.isEmpty();
  }

  public int cardinality() {
    return bits.cardinality();
  }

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

  public OlapTupleDimensionality union(OlapTupleDimensionality other) {
    OlapBitSet union = new OlapBitSet();
    union.or(bits);
    union.or(other.bits);
    return new OlapTupleDimensionality(union);
  }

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
