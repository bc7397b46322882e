package rallemex.dorvefen.builder.goodies.headerdef.factory;

import rallemex.dorvefen.builder.goodies.headerdef.OlapBuilderXmlDefinitionDimensionInfo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A dimension of a cube defined by headers: the file (table) whose column headers define its
 * hierarchies and levels.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class DimensionDefinition
{
	/**
	 * There is no getter; the field is only read and written by JAXB through field access.
	 */
	@XmlElement( name = "dimension", required = true )
	protected OlapBuilderXmlDefinitionDimensionInfo dimensionInfo;

	/**
	 * No-argument constructor used by JAXB when reading.
	 */
	public DimensionDefinition()
	{
	}

	public DimensionDefinition( OlapBuilderXmlDefinitionDimensionInfo dimensionInfo )
	{
		this.dimensionInfo = dimensionInfo;
	}
}
