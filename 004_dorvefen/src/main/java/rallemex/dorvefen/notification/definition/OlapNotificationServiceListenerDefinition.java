package rallemex.dorvefen.notification.definition;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A listener: its filter and the transporters sending what it accepts.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "listener")
public class OlapNotificationServiceListenerDefinition {

    /**
     * Default instance, so a listener without a filter element gets an empty filter, which accepts
     * everything.
     */
    @XmlElement(name = "filter", required = false)
    private OlapNotificationFilterDefinition filter = new OlapNotificationFilterDefinition();

    /**
     * Bound by element reference: each transporter element is recognized through the
     * XmlRootElement of its class, not a fixed name here. Defaults to an empty list when none are
     * given.
     */
    @XmlElementRef(type = OlapNotificationTransporterDefinition.class)
    private List<OlapNotificationTransporterDefinition> transporters = new ArrayList<>();

    public OlapNotificationFilterDefinition getFilter() {
        // The guard keeps callers from ever getting null, even when the field was set to null.
        return filter != null ? filter : new OlapNotificationFilterDefinition();
    }

    public List<OlapNotificationTransporterDefinition> getTransporters() {
        return transporters;
    }
}
