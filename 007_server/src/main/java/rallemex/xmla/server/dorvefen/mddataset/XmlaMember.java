/*
 * Flattens one OLAP member into the names and numbers an XMLA tuple member reports. The hierarchy,
 * member and level unique names and the level number are resolved once against the name context.
 * Caption, properties and values come from an XmlaMemberPropertyValues built from the same member,
 * display info and property values.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.xmla.model.mddataset.IXmlaMember;

import java.util.List;

public class XmlaMember implements IXmlaMember {

	private final String                 memberHierarchyUniqueName;
	private final String                 memberUniqueName;
	private final String                 memberLevelUniqueName;
	private final int                    memberLevelNumber;
	private final int                    displayInfo;
	private final XmlaMemberPropertyValues propertyValues;

	/**
	 * The five mandatory properties are derived from member and displayInfo, and propertyValues
	 * adds the caption and the member's own properties after them.
	 */
	public XmlaMember(final OlapNameContext nameContext,
					  final OlapMember member,
					  final int displayInfo,
					  final OlapMemberPropertyValues propertyValues) {
		this.memberHierarchyUniqueName = member.getHierarchy()
				.getUniqueName(nameContext);
		this.memberUniqueName = member.getUniqueName(nameContext);
		this.memberLevelUniqueName = member.getLevel()
				.getUniqueName(nameContext);
		this.memberLevelNumber = member.getLevel().getLevelNumber();

		this.displayInfo = displayInfo;
		this.propertyValues = new XmlaMemberPropertyValues(member,
				nameContext,
				displayInfo,
				propertyValues);
	}

	@Override
	public String getHierarchyUniqueName() {
		return this.memberHierarchyUniqueName;
	}

	public String getUniqueName() {
		return this.memberUniqueName;
	}

	public String getCaption() {
		return this.propertyValues.getCaption();
	}

	public String getLevelUniqueName() {
		return this.memberLevelUniqueName;
	}

	public int getLevelNumber() {
		return this.memberLevelNumber;
	}

	/**
	 * Display info is kept as an int bit field (children count plus flags set in XmlaTuple) and
	 * rendered as its decimal string, e.g. 3 children with the drilled-down flag (0x10000) gives
	 * "65539".
	 */
	public String getDisplayInfo() {
		return String.valueOf(this.displayInfo);
	}

	@Override
	public List<XmlaDimensionProperty> getProperties() {
		return this.propertyValues.getProperties();
	}

	@Override
	public List<XmlaPropertyValue> getValues() {
		return this.propertyValues.getValues();
	}

}
