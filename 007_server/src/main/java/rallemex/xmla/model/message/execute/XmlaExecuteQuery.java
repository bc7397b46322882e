package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.types.XmlaFormat;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An Execute request.
 */
public abstract class XmlaExecuteQuery extends XmlaQuery {
    protected XmlaExecuteQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties) {
        super(clientUUID, sessionId, properties);
    }

    /**
     * The schema the request applies to: the Catalog property.
     */
    @Nullable
    public String getSchema() {
        return getPropertyValue("Catalog");
    }

    /**
     * The Format property; Native (or none) means multidimensional.
     */
    public XmlaFormat getActualFormat() {
        String format = getPropertyValue("Format");
        // An absent or empty Format falls back to Multidimensional.
        if (format == null || format.isEmpty()) {
            return XmlaFormat.Multidimensional;
        }
        // Enum.valueOf matches case exactly and throws IllegalArgumentException for an unknown
        // name, so "native" in lower case is rejected.
        XmlaFormat value = XmlaFormat.valueOf(format);
        // Native is mapped to Multidimensional, so this method never returns Native.
        return value == XmlaFormat.Native ? XmlaFormat.Multidimensional : value;
    }

    /**
     * The forced format when given, else the requested one.
     */
    public XmlaFormat getActualFormat(@Nullable XmlaFormat forced) {
        return forced != null ? forced : getActualFormat();
    }
}
