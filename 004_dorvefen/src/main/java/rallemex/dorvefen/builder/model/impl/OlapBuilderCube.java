package rallemex.dorvefen.builder.model.impl;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderBaseFacts;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderFacts;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCalcMemberDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A cube: its measure groups (facts); its dimensions are the ones the facts are linked to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "cube")
public class OlapBuilderCube implements IOlapBuilderCubeDef {
    public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderCube.class, "name");
    public static final CdProperty DESCRIPTION = new CdReadWriteProperty(OlapBuilderCube.class, "description");

    /**
     * Every instance gets a new random identifier. When a cube is loaded from a schema, the stored
     * value replaces it.
     */
    @XmlAttribute(required = true)
    private String id = java.util.UUID.randomUUID().toString();
    @XmlAttribute(required = true)
    private String name;
    @XmlAttribute
    @Nullable
    private String description;
    @XmlElementRef(type = OlapBuilderFacts.class)
    private List<IOlapBuilderBaseFactsDef> facts = new ArrayList<>();

    /**
     * Not persisted with the cube; only the constructor fills it.
     */
    @XmlTransient
    private List<IOlapBuilderCalcMemberDef> calcMeasures = new ArrayList<>();

    public OlapBuilderCube() {
    }

    /**
     * Both lists are copied, so later changes to the caller's lists do not reach the cube. Each
     * facts is then linked back to this cube.
     */
    public OlapBuilderCube(String name, @Nullable String description, List<IOlapBuilderBaseFactsDef> facts, List<IOlapBuilderCalcMemberDef> calcMeasures) {
        this.name = name;
        this.description = description;
        this.facts = new ArrayList<>(facts);
        this.calcMeasures = new ArrayList<>(calcMeasures);
        setupFactsCube();
    }

    public OlapBuilderCube(String name, @Nullable String description, IOlapBuilderBaseFactsDef facts) {
        this(name, description, Collections.singletonList(facts), Collections.emptyList());
    }

    /**
     * Only OlapBuilderBaseFacts instances get the back link; other facts are left as they are. The
     * loop covers all facts, so facts already linked are set again.
     */
    private void setupFactsCube() {
        for (IOlapBuilderBaseFactsDef fact : facts) {
            if (fact instanceof OlapBuilderBaseFacts baseFacts) {
                baseFacts.setCube(this);
            }
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    @Nullable
    public String getDescription() {
        return description;
    }

    @Override
    public List<IOlapBuilderBaseFactsDef> getFacts() {
        return facts;
    }

    /**
     * The back link is set for the added facts, and again for the others.
     */
    public void addFacts(IOlapBuilderBaseFactsDef fact) {
        facts.add(fact);
        setupFactsCube();
    }

    /**
     * The removed facts keep their link to this cube.
     */
    public boolean removeFacts(IOlapBuilderBaseFactsDef fact) {
        return facts.remove(fact);
    }

    /**
     * The dimensions linked to the facts of the cube (in the order they are first met).
     */
    @Override
    public List<IOlapBuilderDimensionDef> getDimensions() {
        // The LinkedHashSet drops a dimension shared by several facts while keeping first-met
        // order. For example, facts A on [Time, Geo] and B on [Geo, Product] give [Time, Geo,
        // Product].
        Set<IOlapBuilderDimensionDef> dimensions = new LinkedHashSet<>();
        for (IOlapBuilderBaseFactsDef fact : facts) {
            dimensions.addAll(((IOlapBuilderBaseFactsDef<?, ?>) fact).getDimensionMap().keySet());
        }
        return new ArrayList<>(dimensions);
    }

    @Override
    public List<IOlapBuilderCalcMemberDef> getCalcMeasures() {
        return calcMeasures;
    }

    @Override
    public OlapBuilderValidator getValidator() {
        return OlapBuilderValidator.NOP;
    }

    @Override
    public String getContextVisualId() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
