package rallemex.dorvefen.collection;

import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import java.util.Comparator;

/**
 * A tuple with its ordinal in the set it comes from.
 */
public class OlapITuple {

	/**
	 * Compares ordinals only, not the tuples. Integer.compare avoids the overflow that subtracting
	 * ordinals could cause.
	 */
	public static final Comparator<OlapITuple> ASC_COMPARATOR = (t1, t2) -> Integer.compare(t1.ordinal, t2.ordinal);

	public final OlapTuple tuple;
	public final int ordinal;

	public OlapITuple(OlapTuple tuple, int ordinal) {
		this.tuple = tuple;
		this.ordinal = ordinal;
	}

	public OlapTuple getTuple() {
		return tuple;
	}
}
