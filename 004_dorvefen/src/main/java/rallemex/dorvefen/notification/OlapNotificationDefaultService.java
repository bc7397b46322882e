/*
 * Turns server events into notifications and dispatches them in the background to configured
 * listeners. configure builds one listener per definition. Each listener pairs a regex filter with
 * transporters, found by matching each transporter definition's service id against the transport
 * services passed to the constructor. Each on* method packs its arguments into a params map and
 * calls notify, which submits a Task to a single-thread executor. The task stamps the notification
 * with the local hostname and server id, hands it to each listener, then calls the optional
 * callback. stop lets queued tasks finish for up to the configured number of seconds before
 * forcing shutdown.
 */
package rallemex.dorvefen.notification;

import rallemex.common.utils.CdExceptionUtils;
import rallemex.dorvefen.common.executor.OlapThreadFactory;
import rallemex.dorvefen.notification.definition.OlapNotificationFilterDefinition;
import rallemex.dorvefen.notification.definition.OlapNotificationServiceDefinition;
import rallemex.dorvefen.notification.definition.OlapNotificationServiceListenerDefinition;
import rallemex.dorvefen.notification.definition.OlapNotificationTransporterDefinition;
import rallemex.dorvefen.notification.transporter.OlapNotificationTransportService;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.version.OlapVersion;

import jakarta.mail.internet.InternetAddress;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

public class OlapNotificationDefaultService extends OlapNotificationService {
	/**
	 * Local hostname cached in one static slot shared by all instances; it starts empty (null) and
	 * is filled on first use by getOrCreateHostname.
	 */
	private static final AtomicReference<String> hostname;
	
	static {
		hostname = new AtomicReference<String>();
	}
	
	/**
	 * Holds one worker thread, so submitted notifications run one at a time in submission order.
	 */
	private final ExecutorService executorService;
	private final OlapNotificationServiceListeners listeners;
	private final String serverId;
	private final List<OlapNotificationTransportService> services;
	/**
	 * Seconds stop() waits for queued tasks; it stays 0 until configure sets it, so an
	 * unconfigured service stops without waiting.
	 */
	private int awaitTermination;

	public OlapNotificationDefaultService(String serverId, List<OlapNotificationTransportService> services) {
		super();
		this.listeners = new OlapNotificationServiceListeners();
		awaitTermination = 0;
		executorService = Executors.newFixedThreadPool(1, new OlapThreadFactory("notification"));
		this.serverId = serverId;
		this.services = services;
	}
	
	/**
	 * Resolves the name once and caches it, including the "localhost" fallback on
	 * UnknownHostException. Two threads arriving while the cache is empty may both resolve and set
	 * it, and each returns the name it resolved itself.
	 */
	private static String getOrCreateHostname() {
		String name = hostname.get();
		if(name != null) {
			return name;
		}

		try {
			hostname.set(name = InetAddress.getLocalHost().getHostName());
		}
		catch (UnknownHostException ex) {
			hostname.set(name = "localhost");
		}
		
		return name;
	}

	/**
	 * Until this runs the listener set is empty, and every task returns without delivering
	 * anything. The super call records the XML file; a null listener list adds no listeners.
	 */
	public void configure(OlapNotificationServiceDefinition definition) throws OlapNotificationServiceException {
		super.configure(definition);
		
		awaitTermination = definition.getAwaitTermination();
		
		List<OlapNotificationServiceListenerDefinition> definitions = definition.getListeners();
		if(definitions != null) {
			for(OlapNotificationServiceListenerDefinition listenerDefinition : definitions) {
				configureListener(listenerDefinition);
			}
		}
	}

	/**
	 * The filter is built before the transporters. A missing transport service throws before this
	 * listener is added, but listeners added earlier in the configure loop remain.
	 */
	private void configureListener(OlapNotificationServiceListenerDefinition definition) throws OlapNotificationServiceException {
		OlapNotificationFilterDefinition filterDefinition = definition.getFilter();
		OlapNotificationFilter filter = configureFilter(filterDefinition);
		List<OlapNotificationTransporterDefinition> transporterDefinitions = definition.getTransporters();
		List<OlapNotificationServiceTransporter> transporters = configureTransporters(transporterDefinitions);
		OlapNotificationServiceListener listener = new OlapNotificationServiceListener(filter, transporters);
		listeners.add(listener);
	}

	/**
	 * The status, type and schema strings become regex patterns; an invalid expression throws
	 * PatternSyntaxException, which is unchecked, out of configure.
	 */
	private OlapNotificationFilter configureFilter(OlapNotificationFilterDefinition definition) {
		return new OlapNotificationFilter(
				definition.getStatus(),
				definition.getType(),
				definition.getSchema());
	}

	/**
	 * Keeps the definitions' order; the first definition whose service cannot be found aborts the
	 * whole list.
	 */
	private List<OlapNotificationServiceTransporter> configureTransporters(List<OlapNotificationTransporterDefinition> definitions) throws OlapNotificationServiceException {
			List<OlapNotificationServiceTransporter> transporters = new ArrayList<>();
			for(OlapNotificationTransporterDefinition definition : definitions) {
				OlapNotificationServiceTransporter transporter = configureTransporter(definition);
				transporters.add(transporter);
			}
			return transporters;
	}

	/**
	 * Linear search comparing ids with equals; the first service whose id equals the requested one
	 * wins. A null requested id matches none and leads to the exception.
	 */
	private OlapNotificationServiceTransporter configureTransporter(OlapNotificationTransporterDefinition definition) throws OlapNotificationServiceException {
		String serviceId = definition.getService();
		for(OlapNotificationTransportService service : services) {
			if(service.getId().equals(serviceId)) {
				return service.transporter(definition);
			}
		}
		
		throw new OlapNotificationServiceException("missing transport service [" + serviceId + "] referenced by transporter [" + definition.getId() + "]");
	}
	
	public List<OlapNotificationTransportService> getServices() {
		return services;
	}

	/**
	 * After shutdown, new submits are rejected, and notify logs the rejection instead of throwing.
	 * An interrupt only ends the wait early. shutdownNow then interrupts the running task and
	 * drops any still queued.
	 */
	public void stop() {
		OlapLoggers.NOTIFICATION.info("[notification] shutting down (possibly waiting for " + awaitTermination + "sec)");
		executorService.shutdown();
		try {
			executorService.awaitTermination(awaitTermination, TimeUnit.SECONDS);
		}
		catch(InterruptedException ex) {
			;
		}
		OlapLoggers.NOTIFICATION.info("[notification] shutting down now");
		if (!executorService.isTerminated()) {
			executorService.shutdownNow();
		}
		OlapLoggers.NOTIFICATION.info("[notification] bye");
	}

	/**
	 * The version is always included, and the stack trace only when an exception is given; no
	 * callback is involved.
	 */
	public void onInternalError(String message, @Nullable Throwable exception) {
		OlapNotificationParams params = new OlapNotificationParams();
		params.setParam(OlapNotificationParams.VERSION, OlapVersion.get().asString());
		params.setParam(OlapNotificationParams.INTERNAL_ERROR_MESSAGE, message);
		if(exception != null) {
			params.setParam(OlapNotificationParams.INTERNAL_ERROR_EXCEPTION, CdExceptionUtils.getStackTraceAsString(exception));
		}
		notify(null, OlapNotificationLevel.ERROR, OlapNotificationType.INTERNAL_ERROR, params);
	}

	/**
	 * The message embeds expiryDate.toString(), and the optional callback is passed through to the
	 * task.
	 */
	public void onLicenseExpiryWarning(@Nullable IOlapNotificationListener callback, Date expiryDate) {
		OlapNotificationParams params = new OlapNotificationParams();
		params.setParam(OlapNotificationParams.MESSAGE, "The license is about to expire ( " + expiryDate.toString() + " ); please contact your support administrator.");
		notify(callback, OlapNotificationLevel.INFO, OlapNotificationType.LICENSE_EXPIRY_WARNING, params);
	}
	
	/**
	 * Sends no params; the Task replaces the null with an empty map.
	 */
	public void onServerReady() {
		notify(null, OlapNotificationLevel.INFO, OlapNotificationType.SERVER_READY);
	}
	
	public void onSchemaFullLoad(String requestUUID, String userName, String schemaName) {
		OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
		notify(null, OlapNotificationLevel.INFO, OlapNotificationType.SCHEMA_FULL_LOAD, params);
	}
	
	/**
	 * Shared by every schema event method; it always sets the same three keys. A null argument is
	 * stored as a null value, since HashMap allows it.
	 */
	private OlapNotificationParams createNotificationParams(String requestUUID, String userName, String schemaName) {
		OlapNotificationParams params = new OlapNotificationParams();
		params.setParam(OlapNotificationParams.REQUEST_UUID, requestUUID);
		params.setParam(OlapNotificationParams.USER, userName);
		params.setParam(OlapNotificationParams.SCHEMA, schemaName);
		return params;
	}

	public void onSchemaIncrementalLoad(String requestUUID, String userName, String schemaName) {
		OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
		notify(null, OlapNotificationLevel.INFO, OlapNotificationType.SCHEMA_INCREMENTAL_LOAD, params);
	}
	
	public void onSchemaUnload(String requestUUID, String userName, String schemaName) {
		OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
		notify(null, OlapNotificationLevel.INFO, OlapNotificationType.SCHEMA_UNLOAD, params);
	}
	
	public void onSchemaIncrementalLoadDeActivated(String requestUUID, String userName, String schemaName) {
		OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
		notify(null, OlapNotificationLevel.WARNING, OlapNotificationType.SCHEMA_INCREMENTAL_LOAD_DEACTIVATED, params);
	}
	
	public void onSchemaLoadCancelled(String requestUUID, String userName, String schemaName) {
		OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
		notify(null, OlapNotificationLevel.WARNING, OlapNotificationType.SCHEMA_LOAD_CANCELLED, params);
	}
	
	public void onSchemaFullLoadError(String requestUUID, String userName, String schemaName) {
		OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
		notify(null, OlapNotificationLevel.ERROR, OlapNotificationType.SCHEMA_FULL_LOAD_ERROR, params);
	}

	public void onSchemaIncrementalLoadError(String requestUUID, String userName, String schemaName) {
		OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
		notify(null, OlapNotificationLevel.ERROR, OlapNotificationType.SCHEMA_INCREMENTAL_LOAD_ERROR, params);
	}
	
	public void onSchemaLoadError(String requestUUID, String userName, String schemaName) {
		OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
		notify(null, OlapNotificationLevel.ERROR, OlapNotificationType.SCHEMA_LOAD_ERROR, params);
	}
	
	public void onSchemaUnloadPartitions(String requestUUID, String userName, String schemaName) {
		OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
		notify(null, OlapNotificationLevel.INFO, OlapNotificationType.SCHEMA_PARTITIONS_UNLOADED, params);
	}
	
	public void onSchemaLoadPartitions(String requestUUID, String userName, String schemaName) {
		OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
		notify(null, OlapNotificationLevel.INFO, OlapNotificationType.SCHEMA_PARTITIONS_LOADED, params);
	}
	
	public void onSchemaLoadPartitionsFailed(String requestUUID, String userName, String schemaName) {
		OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
		notify(null, OlapNotificationLevel.ERROR, OlapNotificationType.SCHEMA_PARTITIONS_LOAD_FAILED, params);
	}
	
	public void onSchemaLoadPartitionsError(String requestUUID, String userName, String schemaName) {
		OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
		notify(null, OlapNotificationLevel.ERROR, OlapNotificationType.SCHEMA_PARTITIONS_LOAD_ERROR, params);
	}
	
	/**
	 * The recipients, attachment and attachment name are set only when non-null, so those keys are
	 * absent rather than holding null. Example: onError=true gives level ERROR, and onError=false
	 * gives INFO.
	 */
	public void onAlert(@Nullable IOlapNotificationListener callback, boolean onError,
			@Nullable InternetAddress[] toAddresses, String subject, String body,
			@Nullable Serializable attachment, @Nullable String attachmentName) {
		// The guard avoids building the log string when debug logging is off.
		if(OlapLoggers.NOTIFICATION.isDebugEnabled()) {
			OlapLoggers.NOTIFICATION.debug("[notification] alert received : " + subject);
		}
		OlapNotificationParams params = new OlapNotificationParams();
		if(toAddresses != null) {
			params.setParam(OlapNotificationParams.ALERT_TO, toAddresses);
		}
		params.setParam(OlapNotificationParams.ALERT_SUBJECT, subject);
		params.setParam(OlapNotificationParams.ALERT_BODY, body);
		if(attachment != null) {
			params.setParam(OlapNotificationParams.ALERT_ATTACHMENT, attachment);
		}
		if(attachmentName != null) {
			params.setParam(OlapNotificationParams.ALERT_ATTACHMENT_NAME, attachmentName);
		}
		OlapNotificationLevel level = !onError ? OlapNotificationLevel.INFO : OlapNotificationLevel.ERROR;
		notify(callback, level, OlapNotificationType.ALERT, params);
	}
	
	protected void notify(@Nullable IOlapNotificationListener callback, OlapNotificationLevel level, OlapNotificationType type) {
		notify(callback, level, type, null);
	}

	/**
	 * A submit failure, such as rejection after stop, is logged and not thrown. In that case the
	 * task never runs, so the callback gets neither onNotified nor onFinally.
	 */
	protected void notify(@Nullable IOlapNotificationListener callback, OlapNotificationLevel level, OlapNotificationType type, @Nullable OlapNotificationParams params) {
		try {
			executorService.submit(new Task(callback, level, type, params));
		}
		catch(RuntimeException ex) {
			OlapLoggers.NOTIFICATION.error("[notification] could not properly submit the notification ["+ level + "][" + type +"]", ex);
		}
	}
	
	/**
	 * A non-static inner class, so it reads the enclosing service's listeners and serverId when it
	 * runs.
	 */
	class Task implements Runnable {
		@Nullable
		private final IOlapNotificationListener callback;
		private final OlapNotificationLevel level;
		private final OlapNotificationType type;
		private final OlapNotificationParams params;
		
		Task(@Nullable IOlapNotificationListener callback, OlapNotificationLevel level, OlapNotificationType type, @Nullable OlapNotificationParams params) {
			this.callback = callback;
			this.level = level;
			this.type = type;
			// A null params becomes an empty map, so every notification carries a params object.
			this.params = params != null ? params : new OlapNotificationParams();
		}

		public void run() {
			try {
				// The listener array is fetched when the task runs, not when it was submitted.
				OlapNotificationServiceListener[] listenerList = listeners.getListenerList();
				// With no listeners nothing is built and onNotified is skipped, but the finally
				// block still calls onFinally.
				if(listenerList.length == 0) {
					return;
				}
				OlapNotificationServerId id = new OlapNotificationServerId(getOrCreateHostname(), serverId);
				OlapNotification notification = new OlapNotification(id, level, type, params);
				// A RuntimeException from one listener skips the remaining listeners and
				// onNotified; it is caught and logged below.
				for(int ii = 0; ii < listenerList.length; ii++) {
					listenerList[ii].onNotification(notification);
				}
				if(callback != null) {
					callback.onNotified();
				}
			}
			catch(RuntimeException ex) {
				OlapLoggers.NOTIFICATION.error("[notification] could not properly handle the notification ["+ level + "][" + type +"]", ex);
			}
			finally {
				// onFinally runs on every path that reaches run: success, no listeners, or a
				// caught failure.
				if(callback != null) {
					callback.onFinally();
				}
			}
		}
	}
}
