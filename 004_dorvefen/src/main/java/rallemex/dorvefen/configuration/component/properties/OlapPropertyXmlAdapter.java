package rallemex.dorvefen.configuration.component.properties;

import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A property as an XML element named after it, its value as text: &lt;selectCellMaxCount&gt;1000&lt;/...&gt;.
 * A property that cannot be read is kept with its error as value (reported by validate()).
 */
public class OlapPropertyXmlAdapter extends XmlAdapter<Element, OlapProperty> {

    private static final String LOCATION = "configuration properties";

    @Override
    @SuppressWarnings("unchecked")
    public OlapProperty unmarshal(Element element) {
        // Without namespace-aware parsing getLocalName() is null and only the tag name is set, so
        // fall back to it.
        final String name = element.getLocalName() != null ? element.getLocalName() : element.getTagName();
        try {
            return OlapPropertiesHelper.unmarshall(LOCATION, name, element.getTextContent());
        } catch (OlapConfigurationException ex) {
            // An unreadable value must not stop the whole unmarshalling: the property is kept with
            // its error, under its known description or an UnknownDescription so its name is not
            // lost.
            final OlapPropertyDescription<?> description = OlapPropertyDescriptions.getDescription(name);
            return new OlapProperty(description != null ? description : new UnknownDescription(name), ex.getError(), false);
        }
    }

    @Override
    public Element marshal(OlapProperty property) throws ParserConfigurationException {
        // A new document on each call, used only to create the element.
        final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        final Element element = document.createElement(property.getName());
        element.setTextContent(property.getXmlaValueAsString());
        return element;
    }

    /**
     * Stands for a name no description has (the property is then on error).
     */
    private static final class UnknownDescription extends OlapStringPropertyDescription {
        private UnknownDescription(String name) {
            super(name);
        }

        /**
         * Only the info text differs from a plain string description; the value is parsed as a
         * string.
         */
        @Override
        public String getInfo() {
            return "unknown property";
        }
    }
}
