/*
 * String-keyed map of Serializable values carried by a notification; the constants name the keys
 * the notification services fill. Values must be Serializable so the whole object can be
 * serialized. Setting an existing key replaces its value.
 */
package rallemex.dorvefen.notification;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapNotificationParams implements Serializable {
	public static final String INTERNAL_ERROR_MESSAGE = "Internal Error Message";
	public static final String INTERNAL_ERROR_EXCEPTION = "Internal Error Exception";
	public static final String VERSION = "Version";
	public static final String SCHEMA = "Schema";
	public static final String REQUEST_UUID = "Request UUID";
	public static final String USER = "User";
	public static final String MESSAGE = "Message";
	public static final String ALERT_TO = "Alert To";
	public static final String ALERT_SUBJECT = "Alert Subject";
	public static final String ALERT_BODY = "Alert Body";
	public static final String ALERT_ATTACHMENT = "Alert Attachment";
	public static final String ALERT_ATTACHMENT_NAME = "Alert Attachment Name";
	private static final long serialVersionUID = -4504302962464643480L;

	private final Map<String, Serializable> params = new HashMap<String, Serializable>();

	public boolean isEmpty() {
		return params.isEmpty();
	}
	
	/**
	 * Returns the map's live key-set view, not a copy.
	 */
	public Set<String> getNames() {
		return params.keySet();
	}

	public void setParam(String name, Serializable value) {
		params.put(name, value);
	}

	@Nullable
	public Serializable getParam(String name) {
		return params.get(name);
	}

	@Nullable
	public String getParamAsString(String name) {
		Serializable param = params.get(name);
		// An absent key and a key stored with null both give null.
		if(param == null) {
			return null;
		}
		return param.toString();
	}
}
