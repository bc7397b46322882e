/*
 * Converts one result cell into its XML/A form: its ordinal, its error flag, an optional wrapped
 * exception, and one value per requested cell property. The values keep the same order as
 * requestedProperties. A value can be looked up by index, which is range-checked, or by property
 * name, which is matched without regard to case.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.common.lang.CdXmlaOptions;
import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.result.OlapResCell;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.xmla.model.mddataset.IXmlaCell;
import rallemex.xmla.model.mddataset.IXmlaError;
import rallemex.xmla.model.mddataset.IXmlaPropertyValue;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaCell implements IXmlaCell {

    private final int ordinal;
    private final boolean isOnError;

    @Nullable
    private final XmlaError error;

    private final List<XmlaCellProperty> requestedProperties;
    private final XmlaPropertyValue values[];

    public XmlaCell(@Nullable CdXmlaOptions options,
                    List<XmlaCellProperty> requestedProperties,
                    OlapResCell cell) {

        this.ordinal = cell.getOrdinal();
        this.isOnError = cell.isOnError();

        // Only a present exception is wrapped. The error flag is copied separately above, so the
        // two are read independently from the cell.
        OlapException error = cell.getException();

        if (error == null) {
            this.error = null;
        } else {
            this.error = new XmlaError(error);
        }

        // The array length comes from the cell. Each non-null entry at index idx needs a matching
        // entry in requestedProperties, otherwise get throws IndexOutOfBoundsException.
        OlapScalarEntity values[] = cell.getRequestedPropertyValues();
        this.values = new XmlaPropertyValue[values.length];

        for (int idx = 0; idx < values.length; idx++) {
            OlapScalarEntity value = values[idx];

            // A missing value becomes an empty entity, built without the options or the Value
            // flag.
            if (value == null) {
                this.values[idx] = new XmlaPropertyValue(OlapEmptyEntity.INSTANCE);
            } else {
                // The Value flag of the matching property is passed to the value wrapper together
                // with the options.
                boolean isValueProperty = requestedProperties.get(idx).isValue();
                this.values[idx] = new XmlaPropertyValue(options, isValueProperty, value);
            }
        }
        this.requestedProperties = requestedProperties;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public int getPropertyCount() {
        return values.length;
    }

    /**
     * For example, with three values, index 3 throws with the message "range:0:2". With no values,
     * every index throws and the message shows "range:0:-1".
     */
    public IXmlaPropertyValue getPropertyValue(int propertyIndex) {
        if (propertyIndex >= 0 && propertyIndex < values.length) {
            return values[propertyIndex];
        } else {
            throw new IllegalArgumentException("Wrong property index [" + propertyIndex + "] (range:0:" + (values.length - 1) + ")");
        }
    }

    /**
     * The first case-insensitive match wins. An unknown name returns null.
     */
    public IXmlaPropertyValue getPropertyValue(String propertyName) {
        for (int idx = 0; idx < requestedProperties.size(); idx++) {
            String name = requestedProperties.get(idx).getName();

            if (name.equalsIgnoreCase(propertyName)) {
                return values[idx];
            }
        }

        return null;
    }

    public boolean isOnError() {
        return isOnError;
    }

    @Nullable
    public IXmlaError getError() {
        return error;
    }
}
