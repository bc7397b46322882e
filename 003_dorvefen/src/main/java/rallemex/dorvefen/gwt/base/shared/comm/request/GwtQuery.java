package rallemex.dorvefen.gwt.base.shared.comm.request;

import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

import java.io.Serializable;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * A query sent to the server whose reply carries a REPLY payload.
 */
public abstract class GwtQuery<REPLY extends GwtInfo> implements Serializable {
	private static final long serialVersionUID = -2906375232851427377L;

	/**
	 * A random id set when the instance is created; there is no setter to change it.
	 */
	private String clientUUID = UUID.randomUUID().toString();

	protected GwtQuery() {
	}

	public String getClientUUID() {
		return clientUUID;
	}

	public abstract String getUserFriendlyTypeName();

	/**
	 * The schema the query works on, if any.
	 */
	@Nullable
	public String getSchema() {
		// Null by default: a query works on no schema unless a subclass overrides this.
		return null;
	}

	/**
	 * Whether the query modifies its schema (e.g. load, unload).
	 */
	public boolean isSchemaWrite() {
		return false;
	}

	/**
	 * Whether the query is listed in the monitoring.
	 */
	public boolean isMonitored() {
		return true;
	}

	public boolean isLoadMonitoring() {
		return false;
	}
}
