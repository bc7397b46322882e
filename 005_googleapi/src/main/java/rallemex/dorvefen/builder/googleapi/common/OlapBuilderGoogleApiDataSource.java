package rallemex.dorvefen.builder.googleapi.common;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.googleapi.authorization.GoogleAuthorizationService;
import rallemex.dorvefen.builder.googleapi.authorization.GoogleAuthorizationStore;
import rallemex.dorvefen.builder.googleapi.authorization.GoogleCredentialServiceAccountBuilder;
import rallemex.dorvefen.builder.googleapi.authorization.GoogleCredentialTokenBuilder;
import rallemex.dorvefen.builder.googleapi.authorization.OlapBuilderGoogleCredentialBuilder;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceTypeGroupId;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Base data source for Google API connections (web token store or service account).
 */
@SuppressWarnings("unused")
public abstract class OlapBuilderGoogleApiDataSource< CONNECTION extends IOlapBuilderConnection > extends OlapBuilderBaseDataSource< CONNECTION > {
	/// Group name of the credential properties
	public static final String                    CREDENTIALS                = "group.credentials";
	/// Use Google Store
	public static final CdProperty USESTORE                  = new CdReadWriteProperty(OlapBuilderGoogleApiDataSource.class, "useStore", true) {
		@Override
		public String getGroupName() {
			return CREDENTIALS;
		}
	};
	/// Service account private key file
	public static final CdProperty SERVICE_ACCOUNT_PRIVATE_KEY = new CdReadWriteProperty(OlapBuilderGoogleApiDataSource.class, "serviceAccountPrivateKey", false) {
		@Override
		public Class<?> getTypeForDefaultEditor() {
			return File.class;
		}
		@Override
		public String getGroupName() {
			return CREDENTIALS;
		}
	};
	/// Service account id
	public static final CdProperty SERVICE_ACCOUNT_ID          = new CdReadWriteProperty(OlapBuilderGoogleApiDataSource.class, "serviceAccountId", false) {
		@Override
		public String getGroupName() {
			return CREDENTIALS;
		}
	};
	/// User defined property holding the OAuth2 secret file
	static final         String                    GOOGLE_OAUTH2_PROPERTY     = "google.oauth2.secretFile";
	@XmlAttribute
	protected            String                    serviceAccountPrivateKey;
	@XmlAttribute
	protected            String                    serviceAccountId;
	@XmlAttribute
	protected            boolean                   useStore;
	
	/***
	 * @param serviceAccountId         the service account id
	 * @param serviceAccountPrivateKey the service account private key file
	 */
	public OlapBuilderGoogleApiDataSource(String serviceAccountId, String serviceAccountPrivateKey) {
		this.serviceAccountId         = serviceAccountId;
		this.serviceAccountPrivateKey = serviceAccountPrivateKey;
	}
	
	public OlapBuilderGoogleApiDataSource() {
	}
	
	@Override
	public UxBuilderDataSourceTypeGroupId getUxGroupId() {
		return UxBuilderDataSourceTypeGroupId.dsTypeGroupGoogle;
	}
	
	/**
	 * @return the service account private key file
	 */
	public String getServiceAccountPrivateKey() {
		return serviceAccountPrivateKey;
	}
	
	/**
	 * @return the service account id
	 */
	public String getServiceAccountId() {
		return serviceAccountId;
	}
	
	/**
	 * @return the timeout in seconds, {@code null} when not set
	 */
	public @Nullable Integer getTimeout() {
		// The base data source never has a timeout, so connections skip the timeout wrapper unless
		// a subclass overrides this.
		return null;
	}
	
	/***
	 * @param useStore whether the web token store is used
	 */
	public void setUseStore(boolean useStore) {
		this.useStore = useStore;
	}
	
	/**
	 * @return the credential builder for the web token store or for the service account
	 */
	public OlapBuilderGoogleCredentialBuilder getCredentialBuilder(OlapRuntimeContext context) {
		// The web token store is chosen only when useStore is set; otherwise the service account
		// id and key file are used, even when they are null.
		if (this.useStore) {
			return new GoogleCredentialTokenBuilder(getStore(context));
		}
		return new GoogleCredentialServiceAccountBuilder(serviceAccountId, serviceAccountPrivateKey);
	}
	
	/**
	 * @param context runtime context
	 * @return the authorization store shared by the application
	 */
	protected GoogleAuthorizationStore getStore(OlapRuntimeContext context) {
		String googleOauth2 = context.getUserDefinedProperty(GOOGLE_OAUTH2_PROPERTY);
		// An empty or missing secret file property disables web token authorization, and the same
		// check drives the wizard to skip that path.
		if (CdStringUtils.isEmpty(googleOauth2)) {
			throw new RuntimeException("Google Web Token authorization is disabled (dorveFen.xml -> google.oauth2.secretFile)");
		} else {
			// The store is created once per application context and shared by every data source,
			// so the file and secret settings read on first use stay in effect.
			return context.getAppContext().computeUserDataIfAbsent(GoogleAuthorizationStore.class, instance -> {
				try {
					File directory = context.getDirectoriesResolved().getOAuth2Directory();
					File storeFile = new File(directory, "google-oauth2.bin");
					// Creating the file is a no-op when it already exists, so stored tokens
					// survive restarts.
					storeFile.createNewFile();
					File                     certificationFile = null;
					// The value "dorveFen", in any case, selects the built-in secret (null
					// certification file); any other value is taken as a file path.
					if (!"dorveFen".equalsIgnoreCase(googleOauth2)) {
						// must be a file
						certificationFile = new File(googleOauth2);
					}
					return GoogleAuthorizationStore.create(storeFile, certificationFile);
				} catch (IOException exception) {
					// Wrapped as unchecked because the compute callback cannot throw checked
					// exceptions.
					throw new RuntimeException(exception);
				}
			});
		}
	}
	
	/**
	 * @param context runtime context
	 * @return authorization service
	 */
	public GoogleAuthorizationService getService(OlapRuntimeContext context) {
		return getStore(context).getService(getAccountScope(context));
	}
	
	/**
	 * @param context runtime context
	 * @return the scope of the account for builder
	 */
	@SuppressWarnings({ "unchecked", "ConstantConditions" })
	protected String getAccountScope(OlapRuntimeContext context) {
		// A throwaway connection is created only to ask it for its account scope.
		final CONNECTION                       connection = createConnection(context, false);
		if (connection instanceof OlapBuilderGoogleApiConnection apiConnection) {
			return apiConnection.getAccountScope();
		}
		// Every data source of this family must create a Google API connection; anything else is a
		// programming error.
		throw new CdShouldNotBeHereProgrammingException(connection.getClass().getSimpleName());
	}
	
	
	/// --------------------------------------------------------------------------------
	///  Service Account
	/// --------------------------------------------------------------------------------
	
	/**
	 * @param props the service account properties
	 */
	public void setServiceAccount(OlapBuilderGoogleDataSourceUxWizard.ServiceAccountProperties props) {
		// The key file and id are copied without validation; the wizard checks the key file in the
		// scope step.
		this.serviceAccountPrivateKey = props.serviceAccountPrivateKey;
		this.serviceAccountId = props.serviceAccountId;
	}
}
