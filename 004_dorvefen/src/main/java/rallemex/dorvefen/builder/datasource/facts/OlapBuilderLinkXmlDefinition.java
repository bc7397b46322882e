package rallemex.dorvefen.builder.datasource.facts;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataViewLinks;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One persisted link of facts: the dimension (id, and name for readability) and how the fact rows
 * are linked to it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapBuilderLinkXmlDefinition {

    @XmlAttribute(required = true)
    private String dimensionId;
    @XmlAttribute
    @Nullable
    private String dimensionName;
    @XmlElement(name = "link", type = OlapBuilderDataViewLinks.class)
    @Nullable
    private IOlapBuilderDataViewLinksDef link;

    /**
     * No-argument constructor for JAXB, which with field access fills the fields directly.
     */
    private OlapBuilderLinkXmlDefinition() {
    }

    public OlapBuilderLinkXmlDefinition(String dimensionId, @Nullable String dimensionName, @Nullable IOlapBuilderDataViewLinksDef link) {
        this.dimensionId = dimensionId;
        this.dimensionName = dimensionName;
        this.link = link;
    }

    /**
     * Orders the links as the dimensions of the schema (links to unknown dimensions last), so the
     * written XML does not depend on the order the links were added.
     */
    public static void sort(List<OlapBuilderLinkXmlDefinition> links, List<IOlapBuilderDimensionDef> dimensions) {
        // Ids are collected once, in schema order; a duplicated id ranks at its first position.
        List<String> ids = new ArrayList<>(dimensions.size());
        for (IOlapBuilderDimensionDef dimension : dimensions) {
            ids.add(dimension.getId());
        }
        // The sort key is the position in the schema. Unknown ids get Integer.MAX_VALUE, and
        // because List.sort is stable they keep their relative order at the end. E.g. with
        // dimensions [A, B], the links [X, B, A] become [A, B, X].
        links.sort(Comparator.comparingInt(link -> {
            int pos = ids.indexOf(link.getDimensionId());
            return pos == -1 ? Integer.MAX_VALUE : pos;
        }));
    }

    public String getDimensionId() {
        return dimensionId;
    }

    @Nullable
    public String getDimensionName() {
        return dimensionName;
    }

    @Nullable
    public IOlapBuilderDataViewLinksDef getLink() {
        return link;
    }
}
