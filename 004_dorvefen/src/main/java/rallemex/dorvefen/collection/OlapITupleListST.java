/*
 * Single-threaded variant. When the list reaches limit, the ordinal of the tuple that reached it
 * becomes the stop ordinal, and later tuples above it are ignored.
 */
package rallemex.dorvefen.collection;

public class OlapITupleListST extends OlapITupleList {

	private int stopIterationOrdinal = -1;

	public OlapITupleListST(int limit) {
		super(limit);
	}

	@Override
	public int stopIterationOrdinal() {
		return stopIterationOrdinal;
	}

	@Override
	public void add(OlapITuple iTuple) {
		if (stopIterationOrdinal != -1 && iTuple.ordinal > stopIterationOrdinal) {
			return;
		}

		iTuples.add(iTuple);

		if (stopIterationOrdinal == -1 && limit != -1 && iTuples.size() >= limit) {
			stopIterationOrdinal = iTuple.ordinal;
		}
	}

}
