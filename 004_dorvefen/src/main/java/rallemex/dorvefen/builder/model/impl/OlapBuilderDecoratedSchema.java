/*
 * Wraps another schema definition and answers each schema query declared here by forwarding it
 * unchanged to that wrapped instance. The class is abstract, so it is only used through a
 * subclass, which can override the few answers it wants to change and inherit plain forwarding for
 * the rest. No state is kept besides the wrapped reference, so every answer reflects the wrapped
 * schema at the moment of the call, and no caching or copying happens at this level.
 */
package rallemex.dorvefen.builder.model.impl;

import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderColorsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderLocalizationDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderManyToManyFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderScriptDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.dorvefen.builder.model.def.OlapBuilderStoragePolicy;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.builder.type.MembersUpperLowerStrategyType;
import rallemex.dorvefen.validation.OlapValidator;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderDecoratedSchema implements IOlapBuilderSchemaDef {

	/**
	 * Set once by the constructor and shared with subclasses, so an overriding method can still
	 * reach the original answer through it.
	 */
	protected final IOlapBuilderSchemaDef decorated;

	/**
	 * No null check is made, so a null argument is accepted here and fails with a
	 * NullPointerException only at the first forwarded call.
	 */
	public OlapBuilderDecoratedSchema(IOlapBuilderSchemaDef decorated) {
		this.decorated = decorated;
	}

	@Override
	public String getName() {
		return decorated.getName();
	}

	@Override
	public String getDescription() {
		return decorated.getDescription();
	}

	@Override
	public String getGroup() {
		return decorated.getGroup();
	}

	/**
	 * The list comes back exactly as the wrapped schema returns it; nothing is copied here, so
	 * whatever that list allows, callers reach directly.
	 */
	@Override
	public List<IOlapBuilderDataSource> getDataSources() {
		return decorated.getDataSources();
	}

	@Override
	public List<IOlapBuilderDataViewDef> getViews() {
		return decorated.getViews();
	}

	@Override
	public boolean autoCleanUpTableColumns() {
		return decorated.autoCleanUpTableColumns();
	}

	@Override
	public boolean acceptSpaceAsMemberName() {
		return decorated.acceptSpaceAsMemberName();
	}

	@Override
	public boolean activateIncrementalLoad() {
		return decorated.activateIncrementalLoad();
	}

	@Override
	public boolean useFactPartitioning() {
		return decorated.useFactPartitioning();
	}

	@Override
	public OlapBuilderStoragePolicy getStoragePolicy() {
		return decorated.getStoragePolicy();
	}

	@Override
	public boolean isCacheTable() {
		return decorated.isCacheTable();
	}

	@Override
	public List<IOlapBuilderDimensionDef> getDimensions() {
		return decorated.getDimensions();
	}

	@Override
	public List<IOlapBuilderManyToManyFactsDef> getDimManyToManyDef() {
		return decorated.getDimManyToManyDef();
	}

	@Override
	public IOlapBuilderScriptDef getScript() {
		return decorated.getScript();
	}

	@Override
	public List<IOlapBuilderCubeDef> getCubes() {
		return decorated.getCubes();
	}

	/**
	 * The result may be null, for example when the wrapped schema has no cube for these facts, and
	 * it is passed on unchecked.
	 */
	@Override
	@Nullable
	public IOlapBuilderCubeDef getCube(IOlapBuilderBaseFactsDef facts) {
		return decorated.getCube(facts);
	}

	@Override
	public List<IOlapBuilderPerspectiveDef> getPerspectives() {
		return decorated.getPerspectives();
	}

	/**
	 * The validator is taken from the wrapped schema, so validation follows that schema's rules
	 * even when a subclass changes other answers.
	 */
	@Override
	public OlapValidator<OlapBuilderValidationContext, IOlapBuilderValidationEnabled, IOlapBuilderSchemaDef> getValidator() {
		return decorated.getValidator();
	}

	@Override
	public String getContextVisualId() {
		return decorated.getContextVisualId();
	}

	@Override
	public IOlapBuilderLocalizationDef getLocalization() {
		return decorated.getLocalization();
	}

	@Override
	public IOlapBuilderColorsDef getColors() {
		return decorated.getColors();
	}

	/**
	 * Both locale queries are forwarded separately, so a subclass may change string comparison
	 * without changing the localization fallback, or the reverse.
	 */
	@Override
	public Locale getLocaleForStringCompare() {
		return decorated.getLocaleForStringCompare();
	}

	@Override
	public Locale getSchemaLocalizationFallbackLocale() {
		return decorated.getSchemaLocalizationFallbackLocale();
	}

	@Override
	public MembersUpperLowerStrategyType membersUpperLowerCaseStrategy() {
		return decorated.membersUpperLowerCaseStrategy();
	}
}
