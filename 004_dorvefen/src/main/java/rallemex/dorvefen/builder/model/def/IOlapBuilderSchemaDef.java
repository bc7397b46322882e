package rallemex.dorvefen.builder.model.def;

import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.builder.type.MembersUpperLowerStrategyType;
import rallemex.dorvefen.validation.OlapValidator;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * A schema definition: data sources and views, dimensions, cubes (with their facts), many-to-many
 * facts, perspectives, localization, colors and the MDX script.
 */
public interface IOlapBuilderSchemaDef extends IOlapBuilderNamedDef, IOlapBuilderValidationEnabled {

    @Nullable
    String getDescription();

    @Nullable
    String getGroup();

    List<IOlapBuilderDataSource> getDataSources();

    List<IOlapBuilderDataViewDef> getViews();

    boolean autoCleanUpTableColumns();

    boolean acceptSpaceAsMemberName();

    boolean activateIncrementalLoad();

    boolean useFactPartitioning();

    OlapBuilderStoragePolicy getStoragePolicy();

    boolean isCacheTable();

    List<IOlapBuilderDimensionDef> getDimensions();

    List<IOlapBuilderManyToManyFactsDef> getDimManyToManyDef();

    @Nullable
    IOlapBuilderScriptDef getScript();

    List<IOlapBuilderCubeDef> getCubes();

    /**
     * Null when no cube of the schema holds the given facts.
     */
    @Nullable
    IOlapBuilderCubeDef getCube(IOlapBuilderBaseFactsDef facts);

    List<IOlapBuilderPerspectiveDef> getPerspectives();

    /**
     * Narrows the validator type to the schema.
     */
    @Override
    OlapValidator<OlapBuilderValidationContext, IOlapBuilderValidationEnabled, IOlapBuilderSchemaDef> getValidator();

    @Nullable
    IOlapBuilderLocalizationDef getLocalization();

    @Nullable
    IOlapBuilderColorsDef getColors();

    /**
     * Null when no locale is set for comparing strings.
     */
    @Nullable
    Locale getLocaleForStringCompare();

    @Nullable
    Locale getSchemaLocalizationFallbackLocale();

    MembersUpperLowerStrategyType membersUpperLowerCaseStrategy();
}
