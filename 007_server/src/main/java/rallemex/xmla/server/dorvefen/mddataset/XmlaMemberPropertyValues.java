/*
 * Builds the two lists of dimension properties and their values for one member. Each list starts
 * with five mandatory entries in a fixed order: unique name, caption, level unique name, level
 * number, display info. They are added pairwise, so their positions match. The OLAP-based
 * constructor then appends the member's own properties and values. The string-based constructor
 * takes names that are already resolved.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.dorvefen.olap.entity.result.OlapResScopedDimensionProperty;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.util.ArrayList;
import java.util.List;

public class XmlaMemberPropertyValues {

	/**
	 * Kept apart from the lists so getCaption needs no search; it holds the same value stored as
	 * the MEMBER_CAPTION entry.
	 */
	private final String caption;
	private final List<XmlaDimensionProperty> properties = new ArrayList<>();
	private final List<XmlaPropertyValue> values     = new ArrayList<>();

	public XmlaMemberPropertyValues(final String memberHierarchyUniqueName,
									final String memberLevelUniqueName,
									final int memberLevelNumber,
									final String memberUniqueName,
									final String memberCaption) {
		// self properties
		this.caption = memberCaption;
		addMandatoryStuff(memberHierarchyUniqueName, memberLevelUniqueName, memberLevelNumber, memberUniqueName, memberCaption);
	}

	public XmlaMemberPropertyValues(final OlapMember member,
									final OlapNameContext nameContext,
									final int displayInfo,
									final OlapMemberPropertyValues properties) {
		// self properties
		this.caption = nameContext.getCaption(properties);
		// The mandatory entries go first, so they occupy positions 0 to 4 of both lists ahead of
		// the member's own properties.
		addMandatoryStuff(nameContext,
				member,
				displayInfo,
				properties);

		// other properties
		for (final OlapResScopedDimensionProperty dorveFenProperty : properties
				.getProperties()) {
			this.properties.add(new XmlaDimensionProperty(nameContext, dorveFenProperty));
		}
		for (final OlapScalarEntity dorveFenPropertyValue : properties.getValues()) {
			this.values.add(new XmlaPropertyValue(dorveFenPropertyValue));
		}
	}


	private void addMandatoryStuff(final String memberHierarchyUniqueName,
								   final String memberLevelUniqueName,
								   final int memberLevelNumber,
								   final String memberUniqueName,
								   final String memberCaption) {
		final String hierarchyUniqueName = memberHierarchyUniqueName;
		this.addMandatoryStuff(hierarchyUniqueName, "UName", "MEMBER_UNIQUE_NAME", CdXmlaSchemaType.DBTYPE_WSTR, memberUniqueName);
		this.addMandatoryStuff(hierarchyUniqueName, "Caption", "MEMBER_CAPTION", CdXmlaSchemaType.DBTYPE_WSTR, memberCaption);
		this.addMandatoryStuff(hierarchyUniqueName, "LName", "LEVEL_UNIQUE_NAME", CdXmlaSchemaType.DBTYPE_WSTR, memberLevelUniqueName);
		this.addMandatoryStuff(hierarchyUniqueName, "LNum", "LEVEL_NUMBER", CdXmlaSchemaType.DBTYPE_I4, String.valueOf(memberLevelNumber));
		// This overload has no display-info number to report, so that entry's value is the empty
		// string.
		this.addMandatoryStuff(hierarchyUniqueName, "DisplayInfo", "DISPLAY_INFO", CdXmlaSchemaType.DBTYPE_UI4, "");
	}

	private void addMandatoryStuff(final OlapNameContext nameContext,
								   final OlapMember member,
								   final int displayInfo,
								   final OlapMemberPropertyValues properties) {
		// All five entries are qualified by the member's hierarchy unique name, resolved once
		// here.
		final String hierarchyUniqueName = member.getHierarchy()
				.getUniqueName(nameContext);

		this.addMandatoryStuff(hierarchyUniqueName,
				"UName",
				"MEMBER_UNIQUE_NAME",
				CdXmlaSchemaType.DBTYPE_WSTR,
				member.getUniqueName(nameContext));
		this.addMandatoryStuff(hierarchyUniqueName,
				"Caption",
				"MEMBER_CAPTION",
				CdXmlaSchemaType.DBTYPE_WSTR,
				nameContext.getCaption(properties));
		this.addMandatoryStuff(hierarchyUniqueName,
				"LName",
				"LEVEL_UNIQUE_NAME",
				CdXmlaSchemaType.DBTYPE_WSTR,
				member.getLevel()
						.getUniqueName(nameContext));
		this.addMandatoryStuff(hierarchyUniqueName,
				"LNum",
				"LEVEL_NUMBER",
				CdXmlaSchemaType.DBTYPE_I4,
				String.valueOf(member.getLevel()
						.getLevelNumber()));
		this.addMandatoryStuff(hierarchyUniqueName,
				"DisplayInfo",
				"DISPLAY_INFO",
				CdXmlaSchemaType.DBTYPE_UI4,
				String.valueOf(displayInfo));
	}

	/**
	 * Each call appends one property and its value at the same index. The property's unique name
	 * is the hierarchy name followed by the bracketed name, e.g. "[Time]" and "LEVEL_NUMBER" give
	 * "[Time].[LEVEL_NUMBER]". Only MEMBER_CAPTION sets the sixth constructor flag to true, and
	 * these values are never marked MDX null.
	 */
	private void addMandatoryStuff(final String memberHierarchyUniqueName,
								   final String xmlaName,
								   final String name,
								   final CdXmlaSchemaType xmlaType,
								   final String value) {
		this.properties.add(new XmlaDimensionProperty(xmlaName,
				memberHierarchyUniqueName + ".[" + name + "]", //NON-NLS
				xmlaType,
				name,
				false,
								name.equals("MEMBER_CAPTION"),
				false));
		this.values.add(new XmlaPropertyValue(false,
												xmlaType,
												value));
	}

	public String getCaption() {
		return this.caption;
	}

	/**
	 * Returns the live list, not a copy, so changes made by callers alter this object.
	 */
	public List<XmlaDimensionProperty> getProperties() {
		return this.properties;
	}

	public List<XmlaPropertyValue> getValues() {
		return this.values;
	}
}
