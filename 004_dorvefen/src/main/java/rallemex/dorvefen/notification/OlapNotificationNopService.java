/*
 * Discards every event without building params, and configure and stop do nothing. When a caller
 * passes a callback, it still gets onNotified then onFinally, synchronously on the calling thread,
 * so code waiting on the callback completes as with a delivering service. Events that take no
 * callback pass null and have no effect. Because configure skips the super call, no configuration
 * file is recorded and getConfigurationFile stays null.
 */
package rallemex.dorvefen.notification;

import rallemex.dorvefen.notification.definition.OlapNotificationServiceDefinition;

import jakarta.mail.internet.InternetAddress;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

public class OlapNotificationNopService extends OlapNotificationService {

	public void configure(OlapNotificationServiceDefinition definition) {
		;
	}

	public void stop() {
		;
	}
	
	public void onInternalError(String message, @Nullable Throwable exception) {
		notify(null);
	}

	public void onLicenseExpiryWarning(@Nullable IOlapNotificationListener callback, Date expiryDate) {
		notify(callback);
	}
	
	public void onServerReady() {
		notify(null);
	}
	
	public void onSchemaFullLoad(String requestUUID, String userName, String schemaName) {
		notify(null);
	}
	
	public void onSchemaIncrementalLoad(String requestUUID, String userName, String schemaName) {
		notify(null);
	}
	
	public void onSchemaUnload(String requestUUID, String userName, String schemaName) {
		notify(null);
	}
	
	public void onSchemaIncrementalLoadDeActivated(String requestUUID, String userName, String schemaName) {
		notify(null);
	}
	
	public void onSchemaLoadCancelled(String requestUUID, String userName, String schemaName) {
		notify(null);
	}

	public void onSchemaFullLoadError(String requestUUID, String userName, String schemaName) {
		notify(null);
	}

	public void onSchemaIncrementalLoadError(String requestUUID, String userName, String schemaName) {
		notify(null);
	}
	
	public void onSchemaLoadError(String requestUUID, String userName, String schemaName) {
		notify(null);
	}
	
	public void onSchemaUnloadPartitions(String requestUUID, String userName, String schemaName) {
		notify(null);
	}
	
	public void onSchemaLoadPartitions(String requestUUID, String userName, String schemaName) {
		notify(null);
	}

	public void onSchemaLoadPartitionsFailed(String requestUUID, String userName, String schemaName) {
		notify(null);
	}

	public void onSchemaLoadPartitionsError(String requestUUID, String userName, String schemaName) {
		notify(null);
	}

	public void onAlert(@Nullable IOlapNotificationListener callback, boolean onError,
			@Nullable InternetAddress[] toAddresses, String subject, String body,
			@Nullable Serializable attachment, @Nullable String attachmentName) {
		notify(callback);
	}
	
	/**
	 * Calls onNotified then onFinally, the same order as a successful delivery in the default
	 * service's task.
	 */
	private void notify(@Nullable IOlapNotificationListener callback) {
		if(callback != null) {
			callback.onNotified();
			callback.onFinally();
		}
	}
}
