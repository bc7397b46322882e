package rallemex.dorvefen.builder.goodies.headerdef.factory;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * The facts of a cube defined by headers: the file (table) holding them, its header defining the
 * measures and the links to the dimensions.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class FactsDefinition
{
	/**
	 * Written as the fileName attribute and set directly by JAXB through field access.
	 */
	@XmlAttribute( name = "fileName", required = true )
	protected String fileName;

	public FactsDefinition()
	{
	}

	public FactsDefinition( String fileName )
	{
		this.fileName = fileName;
	}

	public String getFileName()
	{
		return fileName;
	}
}
