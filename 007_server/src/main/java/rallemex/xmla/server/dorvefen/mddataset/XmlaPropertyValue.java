/*
 * Holds one property value in XMLA form: whether it is MDX null, its XMLA schema type and its
 * string rendering. These are captured from an OLAP scalar or given directly. The same three
 * fields can be turned into the MDSchema member-property bean.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaMemberPropertyValue;
import rallemex.xmla.model.mddataset.IXmlaPropertyValue;

import org.jetbrains.annotations.Nullable;

public class XmlaPropertyValue implements IXmlaPropertyValue {

	private final boolean        isMdxNull;
	private final CdXmlaSchemaType xmlaType;
	private final String         asXmlaString;

	/**
	 * Passing null to getXmlaType resolves the type without options, as the three-argument
	 * constructor does when isValueProperty is false.
	 */
	public XmlaPropertyValue(final OlapScalarEntity dorveFenPropertyValue) {
		this.isMdxNull = dorveFenPropertyValue.isMdxNull();
		this.xmlaType = dorveFenPropertyValue.getXmlaType(null);
		this.asXmlaString = dorveFenPropertyValue.asXmlaString();
	}

	public XmlaPropertyValue(final boolean isMdxNull,
							 final CdXmlaSchemaType xmlaType,
							 final String asXmlaString) {
		this.isMdxNull = isMdxNull;
		this.xmlaType = xmlaType;
		this.asXmlaString = asXmlaString;
	}

	/**
	 * Options reach getXmlaType only when isValueProperty is true; for any other property null is
	 * passed instead.
	 */
	public XmlaPropertyValue(@Nullable final CdXmlaOptions options,
							 final boolean isValueProperty,
							 final OlapScalarEntity dorveFenPropertyValue) {
		this.isMdxNull = dorveFenPropertyValue.isMdxNull();
		this.xmlaType = dorveFenPropertyValue
				.getXmlaType(isValueProperty ? options : null);
		this.asXmlaString = dorveFenPropertyValue.asXmlaString();
	}

	public XmlaMDSchemaMemberPropertyValue asMDSchemaMemberPropertyValue() {
		return new XmlaMDSchemaMemberPropertyValue(this.isMdxNull,
												   this.xmlaType,
												   this.asXmlaString);
	}

	@Override
	public boolean isMdxNull() {
		return this.isMdxNull;
	}

	@Override
	public CdXmlaSchemaType getXmlaType() {
		return this.xmlaType;
	}

	@Override
	public String asString() {
		return this.asXmlaString;
	}

}
