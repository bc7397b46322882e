package rallemex.dorvefen.builder.goodies.headerdef;

import rallemex.dorvefen.enums.OlapMemberOrderByType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import org.jetbrains.annotations.Nullable;

/**
 * A dimension defined by the headers of a file: its name, the file holding its columns and how
 * its members are ordered.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class OlapBuilderXmlDefinitionDimensionInfo
{
	/**
	 * Read and written as attributes, not elements.
	 */
	@XmlAttribute
	private String name;

	@XmlAttribute
	private String fileName;

	/**
	 * An absent attribute leaves this null.
	 */
	@XmlAttribute
	@Nullable
	private OlapMemberOrderByType orderMembers;

	/**
	 * No-argument constructor used by JAXB when reading.
	 */
	public OlapBuilderXmlDefinitionDimensionInfo()
	{
	}

	public OlapBuilderXmlDefinitionDimensionInfo( String name, String fileName, @Nullable OlapMemberOrderByType orderMembers )
	{
		this.name = name;
		this.fileName = fileName;
		this.orderMembers = orderMembers;
	}

	public String getName()
	{
		return name;
	}

	public String getFileName()
	{
		return fileName;
	}

	@Nullable
	public OlapMemberOrderByType getOrderMembers()
	{
		return orderMembers;
	}
}
