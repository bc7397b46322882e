/*
 * Base contract for notification services: configure, stop, and one handler per server event. The
 * only shared state is the configuration file that configure records. A subclass overriding
 * configure must call super to keep getConfigurationFile filled; the default service does this.
 * Handlers that take a listener let the caller learn when processing has finished.
 */
package rallemex.dorvefen.notification;

import rallemex.dorvefen.notification.definition.OlapNotificationServiceDefinition;

import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

public abstract class OlapNotificationService {
	@Nullable
	private File xml;
	
	protected OlapNotificationService() {}

	public void configure(OlapNotificationServiceDefinition definition) throws OlapNotificationServiceException {
		this.xml = definition.getXmlFile();
	}
	
	@Nullable
	public File getConfigurationFile() {
		return xml;
	}

	public abstract void stop();
	
	/**
	 * Convenience overload that reports an internal error without an exception.
	 */
	public void onInternalError(String message) {
		onInternalError(message, null);
	}

	public abstract void onInternalError(String message, @Nullable Throwable exception);

	public abstract void onLicenseExpiryWarning(@Nullable IOlapNotificationListener callback, Date expiryDate);
	
	public abstract void onServerReady();
	
	public abstract void onSchemaFullLoad(String requestUUID, String userName, String schemaName);
	
	public abstract void onSchemaIncrementalLoad(String requestUUID, String userName, String schemaName);
	
	public abstract void onSchemaUnload(String requestUUID, String userName, String schemaName);
	
	public abstract void onSchemaIncrementalLoadDeActivated(String requestUUID, String userName, String schemaName);
	
	public abstract void onSchemaLoadCancelled(String requestUUID, String userName, String schemaName);

	public abstract void onSchemaFullLoadError(String requestUUID, String userName, String schemaName);

	public abstract void onSchemaIncrementalLoadError(String requestUUID, String userName, String schemaName);
	
	public abstract void onSchemaLoadError(String requestUUID, String userName, String schemaName);
	
	public abstract void onSchemaUnloadPartitions(String requestUUID, String userName, String schemaName);
	
	public abstract void onSchemaLoadPartitions(String requestUUID, String userName, String schemaName);
	
	public abstract void onSchemaLoadPartitionsFailed(String requestUUID, String userName, String schemaName);
	
	public abstract void onSchemaLoadPartitionsError(String requestUUID, String userName, String schemaName);
	
	/**
	 * The recipients, attachment and attachment name may each be null; onError selects the
	 * severity.
	 */
	public abstract void onAlert(@Nullable IOlapNotificationListener callback, boolean onError,
			@Nullable InternetAddress[]toAddresses, String subject, String body,
			@Nullable Serializable attachment, @Nullable String attachmentName);
}
