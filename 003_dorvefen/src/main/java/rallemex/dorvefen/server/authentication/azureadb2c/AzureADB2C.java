/*
 * Holds the shared loggers for the Azure AD B2C sign-in code and hands callers of
 * executorService() one executor, the JVM-wide ForkJoinPool common pool, which is never shut down
 * here.
 */
package rallemex.dorvefen.server.authentication.azureadb2c;

import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

import org.apache.log4j.Logger;

public class AzureADB2C {

	public static final Logger LOGGER = OlapLoggers.AUTHENTICATION_AZURE_AD_B2C;
	public static final Logger LOGGER_GROUPS = OlapLoggers.AUTHENTICATION_AZURE_AD_B2C_GROUPS;
	public static final Logger LOGGER_REQUEST = OlapLoggers.AUTHENTICATION_AZURE_AD_B2C_REQUEST;
	
	private static final ExecutorService executor
	   = ForkJoinPool.commonPool();
	
	/**
	 * Only logs a message; it sets up no state.
	 */
	public static void initialize() {
		LOGGER.info("[azure] Azure AD B2C initialized");
	}
	
	public static ExecutorService executorService() {
		return executor;
	}
	
}
