package rallemex.dorvefen.collection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Tuples in the order they are added, each one once.
 */
public class OlapDistinctIterableTupleSet<T> implements Iterable<T> {

	private final Set<T> tuples = new LinkedHashSet<>();

	public boolean add(T tuple) {
		// Returns false when an equal tuple is already there. The first insertion position is
		// kept.
		return tuples.add(tuple);
	}

	public int size() {
		return tuples.size();
	}

	public List<T> asList() {
		// This is a copy, so changing the list does not change the set.
		return new ArrayList<>(tuples);
	}

	@Override
	public Iterator<T> iterator() {
		return tuples.iterator();
	}
}
