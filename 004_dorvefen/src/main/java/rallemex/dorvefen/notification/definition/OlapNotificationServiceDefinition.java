/*
 * Loads the notification configuration from an XML file into one object graph. parseFromXml
 * unmarshals the root element with JAXB, which reads fields directly, and then records the source
 * file on the result. The root holds an await-termination value and the lists of transport service
 * and listener definitions, each bound from its own XML root element through XmlElementRef.
 */
package rallemex.dorvefen.notification.definition;

import rallemex.common.xml.CdXmlUtils;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "dorveFenNotificationConfiguration")
public class OlapNotificationServiceDefinition {
    public static final String XML_FILE_ENCODING = "UTF-8";
    /**
     * The field stays -1 when the element is absent, because JAXB only sets fields for elements it
     * actually reads.
     */
    @XmlElement(name = "awaitTermination", required = true)
    private int awaitTermination = -1;
    @XmlElementRef(type = OlapNotificationTransportServiceDefinition.class)
    private List<OlapNotificationTransportServiceDefinition> services = new ArrayList<>();
    @XmlElementRef(type = OlapNotificationServiceListenerDefinition.class)
    private List<OlapNotificationServiceListenerDefinition> listeners = new ArrayList<>();
    /**
     * This field is not bound to XML. parseFromXml fills it after unmarshalling, so it stays null
     * for instances built any other way.
     */
    @XmlTransient
    private @Nullable File xmlFile;

    public static OlapNotificationServiceDefinition parseFromXml(File file) throws UnsupportedEncodingException, FileNotFoundException, JAXBException {
        OlapNotificationServiceDefinition definition = (OlapNotificationServiceDefinition) CdXmlUtils.unmarshall(XML_FILE_ENCODING, file,
                OlapNotificationServiceDefinition.class);
        definition.xmlFile = file;
        return definition;
    }

    public @Nullable File getXmlFile() {
        return xmlFile;
    }

    public int getAwaitTermination() {
        return awaitTermination;
    }

    /**
     * Returns the live list, so a caller's changes show up in this definition.
     */
    public List<OlapNotificationTransportServiceDefinition> getServices() {
        return services;
    }

    public List<OlapNotificationServiceListenerDefinition> getListeners() {
        return listeners;
    }
}
