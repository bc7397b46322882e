package rallemex.dorvefen.olap.entity.scalar;

import rallemex.common.math.CdIMatrix;
import rallemex.dorvefen.olap.entity.set.OlapListTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * A matrix whose columns and rows are labelled by the tuples of two sets.
 */
public class OlapDoubleMatrixAEntity extends OlapDoubleMatrixEntity {
  private static final long serialVersionUID = 1L;

  /**
   * Transient, so both label sets are null after Java deserialization; only the matrix state can
   * survive it.
   */
  private final transient OlapListTupleSet<OlapTuple> cols;
  private final transient OlapListTupleSet<OlapTuple> rows;

  public OlapDoubleMatrixAEntity(OlapListTupleSet<OlapTuple> cols, OlapListTupleSet<OlapTuple> rows, CdIMatrix matrix) {
    super(matrix);
    this.cols = cols;
    this.rows = rows;
  }

  public OlapDoubleMatrixAEntity(OlapListTupleSet<OlapTuple> cols, OlapListTupleSet<OlapTuple> rows, OlapDoubleMatrixEntity matrix) {
    // Reuses the matrix object of the given entity, so both entities share it.
    this(cols, rows, matrix.getMatrix());
  }

  public OlapListTupleSet<OlapTuple> getColumns() {
    return cols;
  }

  public OlapListTupleSet<OlapTuple> getRows() {
    return rows;
  }
}
