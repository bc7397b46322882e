package rallemex.dorvefen.collection;

import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;

import java.util.Comparator;

/**
 * A tuple with its value and its position in the source set; equal values keep the order of the
 * positions.
 */
public class OlapVTuple<T extends OlapScalarEntity> {

	public static final Comparator<OlapVTuple<OlapNumericEntity>> NUMERICAL_ASC_COMPARATOR = (vt1, vt2) -> {
		// Double.compare orders NaN above every number and -0.0 below 0.0.
		int comp = Double.compare(vt1.value.value(), vt2.value.value());
		return comp != 0 ? comp : Integer.compare(vt1.pos, vt2.pos);
	};

	public static final Comparator<OlapVTuple<OlapNumericEntity>> NUMERICAL_DESC_COMPARATOR = (vt1, vt2) -> {
		int comp = Double.compare(vt2.value.value(), vt1.value.value());
		// Ties stay ascending by position even in descending order, so equal values keep their
		// source order both ways.
		return comp != 0 ? comp : Integer.compare(vt1.pos, vt2.pos);
	};

	public final OlapTuple tuple;
	public final T value;
	public final int pos;

	public OlapVTuple(OlapTuple tuple, T value, int pos) {
		this.tuple = tuple;
		this.value = value;
		this.pos = pos;
	}

	/**
	 * Values in ascending order (strings compared with the comparator).
	 */
	public static Comparator<OlapVTuple<OlapScalarEntity>> ASC_COMPARATOR(Comparator<String> stringComparator) {
		return (vt1, vt2) -> {
			// Ties on value fall back to the source position, which makes the sort stable.
			int comp = OlapScalarOperators.compare(stringComparator, vt1.value, vt2.value);
			return comp != 0 ? comp : Integer.compare(vt1.pos, vt2.pos);
		};
	}

	/**
	 * Values in descending order (strings compared with the comparator).
	 */
	public static Comparator<OlapVTuple<OlapScalarEntity>> DESC_COMPARATOR(Comparator<String> stringComparator) {
		return (vt1, vt2) -> {
			// Only the value operands are swapped for descending order; the position tie-break
			// stays ascending.
			int comp = OlapScalarOperators.compare(stringComparator, vt2.value, vt1.value);
			return comp != 0 ? comp : Integer.compare(vt1.pos, vt2.pos);
		};
	}
}
