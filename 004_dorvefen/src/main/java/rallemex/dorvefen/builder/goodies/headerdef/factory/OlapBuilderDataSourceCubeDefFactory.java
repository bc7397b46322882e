package rallemex.dorvefen.builder.goodies.headerdef.factory;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the factories defining a cube from the headers of the tables of a data source: the cube
 * (name, description, facts aggregation) and the check of the definitions.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public abstract class OlapBuilderDataSourceCubeDefFactory<CONNECTION extends IOlapBuilderConnection, DATASOURCE extends OlapBuilderBaseDataSource<CONNECTION>>
{
	@XmlAttribute( name = "cubeName" )
	protected String cubeName;

	@XmlAttribute( name = "cubeDescription" )
	protected String cubeDescription;

	/**
	 * A primitive boolean, so an absent attribute reads as false.
	 */
	@XmlAttribute( name = "aggregateDataSourceFacts" )
	protected boolean aggregateDataSourceFacts;

	/**
	 * Protected no-argument constructor for JAXB, which reads the subclasses.
	 */
	protected OlapBuilderDataSourceCubeDefFactory()
	{
	}

	public OlapBuilderDataSourceCubeDefFactory( String cubeName, String cubeDescription, boolean aggregateDataSourceFacts )
	{
		this.cubeName = cubeName;
		this.cubeDescription = cubeDescription;
		this.aggregateDataSourceFacts = aggregateDataSourceFacts;
	}

	public String getCubeName()
	{
		return cubeName;
	}

	public String getCubeDescription()
	{
		return cubeDescription;
	}

	public boolean isAggregateDataSourceFacts()
	{
		return aggregateDataSourceFacts;
	}

	/**
	 * Checks (and completes with defaults) the definitions before the cube is defined.
	 */
	protected abstract void validate( @NotNull OlapBuilderErrorManager errorManager );

	/**
	 * The definitions are valid when the check reports no error.
	 */
	public boolean isValid( OlapBuilderErrorManager errorManager )
	{
		// validate runs on every call and may complete the definitions. hasErrors covers every
		// error of the manager, including errors reported before this call.
		validate( errorManager );
		return !errorManager.hasErrors();
	}
}
