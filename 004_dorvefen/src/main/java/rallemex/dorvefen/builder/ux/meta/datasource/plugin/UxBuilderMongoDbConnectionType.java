package rallemex.dorvefen.builder.ux.meta.datasource.plugin;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.ux.meta.common.model.UxAutomodel;

/**
 * Step of the MongoDB data source wizard: a connection string, or a form (host, port, user...).
 */
public class UxBuilderMongoDbConnectionType implements UxAutomodel
{
	/**
	 * Property of this class named "connectionType", like the getter and setter of the field, so
	 * rename them together.
	 */
	public static final CdProperty CONNECTION_TYPE = new CdReadWriteProperty( UxBuilderMongoDbConnectionType.class, "connectionType" );

	/**
	 * The choices of the step. Renaming a constant changes its name().
	 */
	public enum ConnectionType
	{
		ConnectionStringOnly,
		FormBased,
	}

	private ConnectionType connectionType;

	public UxBuilderMongoDbConnectionType( ConnectionType connectionType )
	{
		this.connectionType = connectionType;
	}

	public ConnectionType getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType( ConnectionType connectionType )
	{
		this.connectionType = connectionType;
	}
}
