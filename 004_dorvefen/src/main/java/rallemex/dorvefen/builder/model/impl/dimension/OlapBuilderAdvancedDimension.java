package rallemex.dorvefen.builder.model.impl.dimension;

import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderParentChildHierarchy;
import rallemex.dorvefen.builder.model.validation.OlapBuilderDimensionValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Arrays;
import java.util.List;

/**
 * Dimension read from one table, whose hierarchies may be multi-level or parent-child ones.
 */
@XmlRootElement(name = "advancedDimension")
public class OlapBuilderAdvancedDimension extends OlapBuilderTabularDataBasedDimension<IOlapBuilderHierarchyDef> {

    public OlapBuilderAdvancedDimension() {
    }

    public OlapBuilderAdvancedDimension(String name, String id) {
        super(name, id);
    }

    @Override
    public List<Class<? extends IOlapBuilderHierarchyDef>> getPotentialHierarchies() {
        // These are the only hierarchy classes offered for this dimension.
        return Arrays.asList(OlapBuilderMultiLevelHierarchy.class, OlapBuilderParentChildHierarchy.class);
    }

    @Override
    public IOlapBuilderHierarchyDef createEmptyHierarchy() {
        // A new hierarchy is a multi-level one. It can be changed to parent-child since both are
        // allowed.
        return new OlapBuilderMultiLevelHierarchy();
    }

    @Override
    public OlapBuilderValidator<IOlapBuilderCubeDef, IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef>> getValidator() {
        // A new validator is created on every call.
        return new OlapBuilderDimensionValidator<>();
    }
}
