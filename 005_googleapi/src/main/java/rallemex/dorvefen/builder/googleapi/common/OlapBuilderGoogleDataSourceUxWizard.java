package rallemex.dorvefen.builder.googleapi.common;

import com.google.api.client.auth.oauth2.Credential;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.googleapi.authorization.GoogleAuthorizationService;
import rallemex.dorvefen.builder.googleapi.errors.OlapGoogleApiError;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.ux.meta.common.model.UxAutomodel;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.dorvefen.builder.ux.meta.datasource.plugin.UxBuilderGADataSourceAuthorizationType;
import rallemex.dorvefen.builder.ux.meta.datasource.plugin.UxBuilderGADataSourceAuthorizationType.AuthorizationType;
import rallemex.dorvefen.builder.ux.meta.datasource.wizard.UxBuilderCreateDataSourceWizardSteps;
import rallemex.dorvefen.builder.ux.meta.datasource.wizard.UxBuilderCreateTypedDataSourceWizard;
import rallemex.dorvefen.builder.ux.meta.datasource.wizard.UxBuilderDataSourceNameForm;
import rallemex.dorvefen.fs.OlapFile;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard creating a Google API data source.
 *
 * @param <DS>              the data source type
 * @param <WEBTOKEN_MODEL1> the model of the scope step
 * @param <WEBTOKEN_MODEL2> the model of the web token step
 */
@SuppressWarnings({ "unused", "WeakerAccess" })
public abstract     class     OlapBuilderGoogleDataSourceUxWizard<DS extends OlapBuilderGoogleApiDataSource, WEBTOKEN_MODEL1, WEBTOKEN_MODEL2 extends OlapBuilderWizardWebTokenUxModel> extends UxBuilderCreateTypedDataSourceWizard {
	
	/***
	 * Service account step model
	 */
	public static class ServiceAccountProperties implements UxAutomodel {
		/// Service account private key file
		public static final CdProperty SERVICE_ACCOUNT_PRIVATE_KEY = new CdReadWriteProperty(ServiceAccountProperties.class, "serviceAccountPrivateKey", true) {
			@Override
			public Class<?> getTypeForDefaultEditor() {
				return File.class;
			}
		};
		/// Service account id
		public static final CdProperty SERVICE_ACCOUNT_ID          = new CdReadWriteProperty(ServiceAccountProperties.class, "serviceAccountId", false);
		@XmlAttribute
		protected String serviceAccountPrivateKey;
		@XmlAttribute
		protected String serviceAccountId;
		
	}
	
	protected final DS ds;
	
	/**
	 * @param dataSourceTypeId the data source type id
	 * @param steps            the wizard steps
	 * @param ds               the data source
	 */
	public OlapBuilderGoogleDataSourceUxWizard(String dataSourceTypeId, List< UxBuilderWizardStep > steps, DS ds) {
		super(dataSourceTypeId , steps);
		this.ds = ds;
	}
	
	@Override
	public UxBuilderWizardValidation validate(OlapRuntimeContext context, int activeStep) {
		// Step offset: when OAuth2 is disabled the authorization type step is skipped, so the
		// service account steps are shifted by one.
		int base = 0;

		{
			// google id workflow
			// we switch automatically to service account if oauth2 is not supported. So we increase step
			if (isGoogleOAuthDisabled(context)) {
				base++;
			}
			else {
				if (activeStep == 0) {
					return onAuthorizationTypeRequest(context, activeStep);
				}
				if (getAuthorizationType(context).getAuthorizationTypeType() != AuthorizationType.ServiceAccount) {
					if (activeStep == 1) {
						return onWebToken(context, activeStep);
					}
					if (activeStep == 2) {
						return onWebTokenScope(context, activeStep);
					}
					if (activeStep == 3 && steps.get(activeStep).getModel() instanceof OlapBuilderWizardWebTokenUxModel) {
						return onWebTokenValidate(context, activeStep);
					}
					if (hasExtraStep()) {
						return onExtraStep(context, activeStep, steps);
					}
					return null;
				}
			}
			// With OAuth2 disabled the effective base is 1, so active step 0 shows the service
			// account form and step 1 the scope check; otherwise step 1 shows the form and
			// step 2 the scope check.
			return onServiceAccountWizard(context, activeStep, base);
		}
	}

	private UxBuilderWizardValidation onServiceAccountWizard(OlapRuntimeContext context, int activeStep, int base) {
		if ((activeStep + base) == 1) {
			return onServiceAccount(context, activeStep);
		}
		if ((activeStep + base) == 2) {
			return onServiceAccountScope(context, activeStep);
		}
		// Null means no further steps are added for this active step.
		return null;
	}

	@Override
	public IOlapBuilderDataSource getDataSourceFromUI() {
		final OlapBuilderGoogleApiDataSource gaDS;
		final UxBuilderGADataSourceAuthorizationType authType = getStepModelFor(UxBuilderGADataSourceAuthorizationType.class);

		// A missing authorization type step, as when OAuth2 is disabled, falls back to the service
		// account.
		if (authType == null || authType.getAuthorizationTypeType() == AuthorizationType.ServiceAccount) {
			gaDS = getDataSourceForServiceAccountUI();
		}
		else {
			gaDS = getDatasourceForWebTokenUI();
		}
		return gaDS;
	}

	@NotNull
	public OlapBuilderGoogleApiDataSource getDatasourceForWebTokenUI() {
		final OlapBuilderGoogleApiDataSource gaDS = getDataSourceFromUIForWebtoken();
		// Marks the data source to use the shared token store instead of the service account
		// fields.
		gaDS.setUseStore(true);
		final UxBuilderDataSourceNameForm name = getStepModelFor(UxBuilderDataSourceNameForm.class);
		// The name form step is expected to exist; without it this throws a NullPointerException.
		gaDS.setNameAndDescription(name.getName(), name.getDescription());
		return gaDS;
	}

	@NotNull
	private OlapBuilderGoogleApiDataSource getDataSourceForServiceAccountUI() {
		final OlapBuilderGoogleApiDataSource gaDS = getDataSourceFromUIForServiceAccount();
		final ServiceAccountProperties serviceAccountProperties = getStepModelFor(ServiceAccountProperties.class);
		gaDS.setServiceAccount(serviceAccountProperties);
		gaDS.setUseStore(false);
		final UxBuilderDataSourceNameForm name = getStepModelFor(UxBuilderDataSourceNameForm.class);
		gaDS.setNameAndDescription(name.getName(), name.getDescription());
		return gaDS;
	}

	private UxBuilderWizardValidation onServiceAccountScope(OlapRuntimeContext context, int activeStep) {
		final ServiceAccountProperties dataSource = getStepModelFor(ServiceAccountProperties.class);

		try {
			// The key path is resolved against the root file system, so a relative path is taken
			// from there, not from the working directory.
			OlapFile file = context.getRootFileSystem().create(dataSource.serviceAccountPrivateKey);
			if (file.isDirectory()) {
				throw new OlapBuilderErrorException(OlapGoogleApiError.GOOGLE_OAUTH_IO_ERROR, new Serializable[]{ "'" + dataSource.serviceAccountPrivateKey + "' file is a directory" });
			}
			if (!file.exists()) {
				throw new OlapBuilderErrorException(OlapGoogleApiError.GOOGLE_OAUTH_IO_ERROR, new Serializable[]{ "'" + dataSource.serviceAccountPrivateKey + "' file does not exists" });
			}
		}catch (OlapBuilderErrorException ex) {
			// Rethrown as is so the specific directory or missing file message is not replaced by
			// the generic one below.
			throw ex;
		}catch (Exception ex) {
			// Any other failure, such as a null or malformed path, is reported as an invalid file.
			throw new OlapBuilderErrorException(OlapGoogleApiError.GOOGLE_OAUTH_IO_ERROR, new Serializable[]{ "'" + dataSource.serviceAccountPrivateKey + "' is not a valid file" });
		}

		List<UxBuilderWizardStep> newSteps = new ArrayList<>();
		// After the key file is accepted, the scope step is appended using the same localization
		// tag as the web token scope step.
		newSteps.add(UxBuilderCreateDataSourceWizardSteps.props(getModel1LocalizationTag(), createScopeModelForService(), false));
		return new UxBuilderWizardValidation(activeStep, newSteps);
	}

	private UxBuilderWizardValidation onAuthorizationTypeRequest(OlapRuntimeContext context, int activeStep) {
		List<UxBuilderWizardStep> newSteps = new ArrayList<>();
		newSteps.add(UxBuilderCreateDataSourceWizardSteps.create("wizard.createDataSource.ga.authType", false, true, true, true, true, new UxBuilderGADataSourceAuthorizationType(AuthorizationType.ServiceAccount)));
		return new UxBuilderWizardValidation(activeStep, newSteps);
	}

	public UxBuilderGADataSourceAuthorizationType getAuthorizationType(OlapRuntimeContext runtimeContext) {
		final UxBuilderGADataSourceAuthorizationType model;
		// With OAuth2 disabled the user has no choice, so a service account model is built instead
		// of reading the step.
		if (isGoogleOAuthDisabled(runtimeContext)) {
			model = new UxBuilderGADataSourceAuthorizationType(AuthorizationType.ServiceAccount);
		}else {
			model = getStepModelFor(UxBuilderGADataSourceAuthorizationType.class);
		}
		return model;
	}

	/**
	 * @param context OLAP context
	 * @return {@code true} when no OAuth2 secret file is configured
	 */
	public boolean isGoogleOAuthDisabled(OlapRuntimeContext context) {
		return CdStringUtils.isEmpty(context.getUserDefinedProperty(OlapBuilderGoogleApiDataSource.GOOGLE_OAUTH2_PROPERTY));
	}

	/**
	 * @return {@code true} in case of extra validation steps
	 */
	protected boolean hasExtraStep() {
		return false;
	}

	/**
	 * @return extra steps to @link UxBuilderWizardValidation
	 */
	protected List< UxBuilderWizardStep > extraSteps() {
		return Collections.emptyList();
	}

	/**
	 * @param context    runtime context
	 * @param activeStep index of step
	 * @param steps      the wizard steps
	 * @return next step based on extra steps
	 */
	protected UxBuilderWizardValidation onExtraStep(OlapRuntimeContext context, int activeStep, List< UxBuilderWizardStep > steps) {
		return null;
	}

	/**
	 * @param context    runtime context
	 * @param activeStep index of step
	 * @return next step based on service account
	 */
	protected UxBuilderWizardValidation onServiceAccount(OlapRuntimeContext context, int activeStep) {
		return new UxBuilderWizardValidation(activeStep, Collections.singletonList(UxBuilderCreateDataSourceWizardSteps.props(true, new ServiceAccountProperties())));
	}

	/**
	 * @param context    runtime context
	 * @param activeStep index of step
	 * @return next step based on web token
	 */
	protected UxBuilderWizardValidation onWebToken(OlapRuntimeContext context, int activeStep) {
		return new UxBuilderWizardValidation(activeStep, Collections.singletonList(UxBuilderCreateDataSourceWizardSteps.props(getModel1LocalizationTag(), createWebTokenModel(), true)));
	}

	@NotNull
	protected String getModel1LocalizationTag() {
		return "steps.model1";
	}
	/**
	 * @return the localization tag of the web token step
	 */
	@NotNull
	protected String getModel2LocalizationTag() {
		return "steps.model2";
	}
	
	/**
	 * @return the model of the scope step
	 */
	@NotNull
	abstract protected WEBTOKEN_MODEL1 createWebTokenModel();

	/**
	 * @return the scope model used with a service account
	 */
	@NotNull
	protected Object createScopeModelForService() {
		// By default the service account reuses the web token scope model; override when they
		// differ.
		return createWebTokenModel();
	}

	/**
	 * @param url the authorization request
	 * @return the model of the web token step
	 */
	@SuppressWarnings("unchecked")
	@NotNull
	protected WEBTOKEN_MODEL2 createModel2(GoogleAuthorizationService.Request url) {
		final OlapBuilderWizardWebTokenUxModel model2 = new OlapBuilderWizardWebTokenUxModel();
		model2.setUrl(url.url);
		model2.setUid(url.uuid);
		// The unchecked cast holds only when WEBTOKEN_MODEL2 is the base model type; subclasses
		// with a richer model must override this.
		return (WEBTOKEN_MODEL2) model2;
	}
	
	/**
	 * @param context runtime context
	 * @param activeStep    current step
	 * @return next step
	 */
	protected UxBuilderWizardValidation onWebTokenScope(OlapRuntimeContext context, int activeStep) {
		// The active step must hold a WEBTOKEN_MODEL1, or the cast fails with a
		// ClassCastException.
		final UxBuilderWizardStep          step  = steps.get(activeStep);
		@SuppressWarnings("unchecked")
		final WEBTOKEN_MODEL1              info  = (WEBTOKEN_MODEL1) step.getModel();

		final String                       subscope   = getCredentialSubScope(info);

		final GoogleAuthorizationService srv        = ds.getService(context);
		final Credential                 cred       = srv.getCredential(subscope);
		final boolean                    ok         = checkCredential(cred, subscope);
		final List<UxBuilderWizardStep>  newSteps   = new ArrayList<>();

		// With no valid stored credential for this sub-scope, a step carrying the authorization
		// URL and request id is added for the user.
		if (!ok) {
			// we don't have authorization, we must start authentication
			final GoogleAuthorizationService.Request url = srv.getUrlForAuthorization();
			final WEBTOKEN_MODEL2               model = createModel2(url);

			newSteps.add(UxBuilderCreateDataSourceWizardSteps.props(getModel2LocalizationTag() , model, true));
		}
		// Extra steps follow in both cases, so a valid stored credential goes straight to them.
		newSteps.addAll(extraSteps());
		return new UxBuilderWizardValidation(activeStep, newSteps);
	}

	/**
	 * @param infoModel the model of the scope step
	 * @return the credential sub-scope
	 */
	protected abstract String getCredentialSubScope(WEBTOKEN_MODEL1 infoModel);

	/**
	 * @param context runtime context
	 * @param activeStep    current step
	 * @return next step
	 **/
	private UxBuilderWizardValidation onWebTokenValidate(OlapRuntimeContext context, int activeStep) {
		// The scope model is expected in the step right before the token step; reordering the
		// steps breaks this cast.
		final WEBTOKEN_MODEL1              websiteModel = (WEBTOKEN_MODEL1) steps.get(activeStep - 1).getModel();
		final WEBTOKEN_MODEL2              info         = (WEBTOKEN_MODEL2) steps.get(activeStep).getModel();

		try {
			final GoogleAuthorizationService srv          = ds.getService(context);
			final String                       subScope   = getCredentialSubScope(websiteModel);
			Credential credential = srv.getCredential(subScope);
			if (credential != null) {
				boolean ok = checkCredential(credential, subScope);
				if (!ok) {
					// A stored credential that fails the check is removed so the token received
					// below replaces it.
					srv.remove(subScope);
					credential = null;
				}
			}
			if (credential == null) {
				// The received token is bound to the request id from the URL step and checked
				// before use; an invalid one makes the callback throw.
				srv.onTokenReceived(info.getUid(), subScope, info.getToken(), credential1 -> checkCredentialAndThrow(credential1, subScope));
			}
		} catch (OlapBuilderGoogleIOException | IOException ex) {
			throw new OlapBuilderErrorException(OlapGoogleApiError.GOOGLE_OAUTH_IO_ERROR, new Serializable[]{ ex.getMessage() });
		}
		// On success only the extra steps are added, which may be none.
		return new UxBuilderWizardValidation(activeStep, extraSteps());
	}

	protected abstract void checkCredentialAndThrow(Credential credential1, String subscope);

	/**
	 * @param cred     the credential, may be {@code null}
	 * @param subScope the credential sub-scope
	 * @return {@code true} if the credential is valid
	 */
	protected boolean checkCredential(@Nullable Credential cred, String subScope) {
		// A missing credential counts as invalid without calling the check.
		if (cred == null)  {
			return false;
		}
		boolean ok;
		try {
			checkCredentialAndThrow(cred, subScope);
			ok = true;
		} catch (RuntimeException ex) {
			ok = false;
		}
		return ok;
	}

	/**
	 * @return the data source for a web token authorization
	 */
	public abstract OlapBuilderGoogleApiDataSource getDataSourceFromUIForWebtoken();

	/**
	 * @return the data source for a service account authorization
	 */
	protected OlapBuilderGoogleApiDataSource getDataSourceFromUIForServiceAccount() {
		// By default both authorization types build the same data source class; the caller sets
		// the mode afterwards.
		return getDataSourceFromUIForWebtoken();
	}

	/**
	 * @return the initial wizard steps
	 */
	static protected List<UxBuilderWizardStep> createUxCreateWizardSteps() {
		List<UxBuilderWizardStep> steps = new ArrayList<>();
		steps.add(UxBuilderCreateDataSourceWizardSteps.nameWithValidation());
		steps.add(UxBuilderCreateDataSourceWizardSteps.more());
		return steps;
	}
}
