package rallemex.dorvefen.builder.model.impl.hierarchy;

import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.dorvefen.builder.model.impl.OlapBuilderProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Hierarchy of user defined levels, with an optional All level (name of the level and of its
 * member).
 */
public abstract class OlapBuilderCommonHierarchy extends OlapBuilderCommonExHierarchy {

    protected OlapBuilderCommonHierarchy() {
    }

    protected OlapBuilderCommonHierarchy(String name, boolean isDefault, IOlapBuilderHierarchyLevelDef... levels) {
        this(name, isDefault, OlapBuilderAllLevelParsedDefinition.UNDEFINED, levels);
    }

    protected OlapBuilderCommonHierarchy(String name, boolean isDefault, OlapBuilderAllLevelParsedDefinition allLevelDef,
                                         IOlapBuilderHierarchyLevelDef... levels) {
        this(name, isDefault, allLevelDef, levels != null ? Arrays.asList(levels) : null);
    }

    protected OlapBuilderCommonHierarchy(String name, boolean isDefault, OlapBuilderAllLevelParsedDefinition allLevelDef,
                                         @Nullable List<IOlapBuilderHierarchyLevelDef> levels) {
        super(name, isDefault, levels);
        if (allLevelDef.definesAll()) {
            setAllLevel(allLevelDef.getAllLevelName(), allLevelDef.getAllMemberName());
        }
    }

    /**
     * The (hidden) property used to order the members of the level, if any.
     */
    @Nullable
    protected abstract OlapBuilderProperty getOrderMemberProperty(IOlapBuilderHierarchyLevelDef level);

    /**
     * The properties of the members of the level, including the ordering one.
     */
    public List<IOlapBuilderPropertyDef> getPropertiesForBuilder(IOlapBuilderHierarchyLevelDef level) {
        List<IOlapBuilderPropertyDef> properties = new ArrayList<>(level.getPropertiesAndAttributes());
        OlapBuilderProperty orderProperty = getOrderMemberProperty(level);
        if (orderProperty != null) {
            properties.add(orderProperty);
        }
        return properties;
    }
}
