package rallemex.dorvefen.collection;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Predicate;

/**
 * A last-in first-out stack (not synchronized).
 */
public class OlapStack<T> {

	/**
	 * ArrayDeque rejects null items.
	 */
	private final Deque<T> items = new ArrayDeque<>();

	public void push(T item) {
		items.push(item);
	}

	public T pop() {
		// Throws NoSuchElementException when empty, while peek returns null.
		return items.pop();
	}

	public T peek() {
		return items.peek();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public int size() {
		return items.size();
	}

	/**
	 * Visits the items from the top of the stack down, until the visitor returns false.
	 */
	public void process(Predicate<T> visitor) {
		// ArrayDeque iterates from the last pushed item down to the first.
		for (T item : items) {
			if (!visitor.test(item)) {
				return;
			}
		}
	}
}
