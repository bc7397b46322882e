package rallemex.dorvefen.builder.model.impl.hierarchy;

import rallemex.dorvefen.enums.OlapLevelType;
import rallemex.dorvefen.enums.OlapMemberOrderKind;

import org.joda.time.LocalDateTime;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import org.jetbrains.annotations.Nullable;

/**
 * A level of a time wizard hierarchy: the time division (year, month, day...), how its members are
 * named and keyed, and the optional period its members are limited to.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class OlapBuilderTimeWizardHierarchyLevel
{
	@XmlAttribute
	private String name;

	@XmlAttribute
	private OlapLevelType type;

	@XmlAttribute
	private String nameFormat;

	@XmlAttribute
	private boolean relativeKey;

	/**
	 * ASC when the attribute is absent.
	 */
	@XmlAttribute
	private OlapMemberOrderKind orderKind = OlapMemberOrderKind.ASC;

	/**
	 * ISO date-time (members before it are dropped).
	 */
	@XmlAttribute
	@Nullable
	private String from;

	/**
	 * Same ISO date-time format as from. Absent means no end bound on this level.
	 */
	@XmlAttribute
	@Nullable
	private String to;

	public OlapBuilderTimeWizardHierarchyLevel()
	{
	}

	/**
	 * The name and name format come from the level type. relativeKey stays false and no from/to
	 * period is set.
	 */
	public OlapBuilderTimeWizardHierarchyLevel( OlapLevelType type )
	{
		this.type = type;
		this.name = type.getName();
		this.nameFormat = type.getMemberNameDefaultFormat( true );
	}

	public String getName()
	{
		return name;
	}

	public OlapLevelType getType()
	{
		return type;
	}

	public OlapLevelType getLevelType()
	{
		return type;
	}

	public String getNameFormat()
	{
		return nameFormat;
	}

	public boolean useRelativeKey()
	{
		return relativeKey;
	}

	public OlapMemberOrderKind getOrderKind()
	{
		return orderKind;
	}

	@Nullable
	public LocalDateTime getFrom()
	{
		// Parsed again on each call with no caching. A malformed value therefore fails here, when
		// read, rather than when the schema is unmarshalled.
		return from == null ? null : LocalDateTime.parse( from );
	}

	@Nullable
	public LocalDateTime getTo()
	{
		return to == null ? null : LocalDateTime.parse( to );
	}
}
