package rallemex.dorvefen.olap.entity.scalar;

import rallemex.dorvefen.olap.entity.set.OlapListTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * A vector whose values are labelled by the tuples of a set (one tuple per value).
 */
public class OlapDoubleVectorAEntity extends OlapDoubleVectorEntity {
  private static final long serialVersionUID = 1L;

  private final transient OlapListTupleSet<OlapTuple> rows;

  public OlapDoubleVectorAEntity(OlapListTupleSet<OlapTuple> rows, double[] values) {
    // Always ordered, since each value belongs to the tuple at the same position in rows.
    super(values, true);
    this.rows = rows;
  }

  public OlapDoubleVectorAEntity(OlapListTupleSet<OlapTuple> rows, OlapDoubleVectorEntity vector) {
    // Keeps the array of the given vector, so both entities share it.
    this(rows, vector.values());
  }

  public OlapListTupleSet<OlapTuple> getRows() {
    return rows;
  }
}
