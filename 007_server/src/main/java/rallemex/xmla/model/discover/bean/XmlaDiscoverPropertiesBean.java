package rallemex.xmla.model.discover.bean;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.discover.IXmlaDiscoverProperties;
import rallemex.xmla.model.types.XmlaPropertyAccessType;

import org.jetbrains.annotations.Nullable;

/**
 * An immutable row. getPropertyType is derived from type on every call instead of being stored.
 */
public class XmlaDiscoverPropertiesBean implements IXmlaDiscoverProperties {
    private final String propertyName;
    private final String propertyDescription;
    private final CdXmlaSchemaType type;
    private final XmlaPropertyAccessType propertyAccessType;
    private final boolean required;
    @Nullable
    private final String value;

    /**
     * type must not be null, because getPropertyType calls it without a check. value may be null.
     */
    public XmlaDiscoverPropertiesBean(String propertyName,
                                      String propertyDescription,
                                      CdXmlaSchemaType type,
                                      XmlaPropertyAccessType propertyAccessType,
                                      boolean required,
                                      @Nullable String value) {
        this.propertyName = propertyName;
        this.propertyDescription = propertyDescription;
        this.type = type;
        this.propertyAccessType = propertyAccessType;
        this.required = required;
        this.value = value;
    }

    @Override
    @Nullable
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    @Nullable
    public String getPropertyDescription() {
        return propertyDescription;
    }

    @Override
    @Nullable
    public String getPropertyType() {
        // the XSD type without its prefix, e.g. "int" for DBTYPE_I4
        String xsdType = type.getXsdType();
        // A type with no colon gives indexOf -1, so substring(0) returns it whole. A null XSD type
        // gives null.
        return xsdType == null ? null : xsdType.substring(xsdType.indexOf(':') + 1);
    }

    @Override
    @Nullable
    public XmlaPropertyAccessType getPropertyAccessType() {
        return propertyAccessType;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    @Nullable
    public String getValue() {
        return value;
    }
}
