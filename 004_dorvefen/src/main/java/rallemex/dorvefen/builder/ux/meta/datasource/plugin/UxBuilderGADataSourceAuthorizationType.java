package rallemex.dorvefen.builder.ux.meta.datasource.plugin;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.ux.meta.common.model.UxAutomodel;

/**
 * Step of the Google data source wizards: how the server is authorized by Google.
 */
public class UxBuilderGADataSourceAuthorizationType implements UxAutomodel
{
	/**
	 * Property of this class named "authorizationType". Keep it in step with the field and
	 * setAuthorizationType when renaming.
	 */
	public static final CdProperty AUTHORIZATION_TYPE = new CdReadWriteProperty( UxBuilderGADataSourceAuthorizationType.class, "authorizationType" );

	/**
	 * The choices of the step. Renaming a constant changes its name().
	 */
	public enum AuthorizationType
	{
		ServiceAccount,
		WebToken,
	}

	private AuthorizationType authorizationType;

	public UxBuilderGADataSourceAuthorizationType( AuthorizationType authorizationType )
	{
		this.authorizationType = authorizationType;
	}

	public AuthorizationType getAuthorizationTypeType()
	{
		return authorizationType;
	}

	public void setAuthorizationType( AuthorizationType authorizationType )
	{
		this.authorizationType = authorizationType;
	}
}
