/*
 * Holds one persisted link between a dimension id and a many-to-many facts id, plus a
 * newGeneration flag. The ids are fixed once the object is built, and only the flag can change.
 */
package rallemex.dorvefen.builder.datasource.facts;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "M2Mlink")
public final class OlapBuilderM2MLinkXmlDefinition {
    /**
     * Optional attribute; it stays false when absent from the XML.
     */
    @XmlAttribute(required = false)
    private boolean newGeneration;
    @XmlAttribute(required = true)
    private String dimensionId;
    @XmlAttribute(required = true)
    private String manyToManyId;

    /**
     * Private, so only JAXB creates instances without ids.
     */
    private OlapBuilderM2MLinkXmlDefinition() { // JAXB
    }

    public OlapBuilderM2MLinkXmlDefinition(boolean newGeneration,
                                           String dimensionId,
                                           String manyToManyId) {
        this.newGeneration = newGeneration;
        this.dimensionId = dimensionId;
        this.manyToManyId = manyToManyId;
    }

    public boolean isNewGeneration() {
        return newGeneration;
    }

    public void setNewGeneration(boolean newGeneration) {
        this.newGeneration = newGeneration;
    }

    public String getDimensionId() {
        return dimensionId;
    }

    public String getManyToManyId() {
        return manyToManyId;
    }
}
