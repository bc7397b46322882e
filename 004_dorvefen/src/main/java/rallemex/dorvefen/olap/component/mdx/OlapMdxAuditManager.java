package rallemex.dorvefen.olap.component.mdx;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * Tells the registered listeners of the MDX statements executed (who, on which schema and cube,
 * from which report, how long it took); MDX auditing is active only when there is a listener.
 */
public class OlapMdxAuditManager {

	@FunctionalInterface
	public interface Listener {
		void onMdxExecuted(String userName, @Nullable String tenant, String schema, @Nullable String cube, String mdx, @Nullable String reportPath, long elapsedMS);
	}

	/**
	 * Listeners may be added or removed while a notification runs. The loop sees the list as it
	 * was when it started.
	 */
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public boolean hasListeners() {
		return !listeners.isEmpty();
	}

	/**
	 * Listeners run on the calling thread, one after another, in registration order.
	 */
	public void onMdxExecuted(String userName, @Nullable String tenant, String schema, @Nullable String cube, String mdx, @Nullable String reportPath, long elapsedMS) {
		for (Listener listener : listeners) {
			listener.onMdxExecuted(userName, tenant, schema, cube, mdx, reportPath, elapsedMS);
		}
	}
}
