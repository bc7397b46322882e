/*
 * Holds the flags, repositories, connection pool and mutable schema definition that schema-builder
 * validators read while checking a model; errors go to the error manager handed to the superclass.
 * Parsing and compilation contexts are built fresh on each call from the shared properties and
 * repositories. The parsing context also receives this object's own declared-function set, whose
 * contents `setScriptDeclaredFunctions` replaces. The schema definition is the only reassignable
 * field and stays null until `setSchemaDef` is called. The context never reports cancellation, so
 * a validation pass always runs to its end.
 */
package rallemex.dorvefen.builder.model.validation;

import rallemex.common.classes.CdClassRepository;
import rallemex.common.xmla.CdXmlaCaller;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.errors.OlapBuilderError;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.mdx.parser.MdxParsingContext;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.entity.properties.member.OlapIntrinsicMemberPropertyManager;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;
import rallemex.dorvefen.olap.eval.method.OlapModuleMethodsRepository;
import rallemex.dorvefen.olap.schema.OlapSchemaFunctionRepositorySnapshot;
import rallemex.dorvefen.validation.OlapValidatorContext;

import java.util.HashSet;
import java.util.Set;

public class OlapBuilderValidationContext extends OlapValidatorContext<OlapBuilderErrorCode, OlapBuilderError, OlapBuilderErrorManager>
		implements IOlapCancellingContext {
	/**
	 * Returned unchanged by asRuntimeContext; nothing else in this class reads it.
	 */
	private final OlapRuntimeContext context;

	private final OlapIntrinsicMemberPropertyManager memberPropertyManager = new OlapIntrinsicMemberPropertyManager();
	private final OlapEngineOfflineMode offlineMode;
	private final boolean perspectivesLicensed;
	private final boolean tablePartitioningLicensed;
	private final boolean factsPartitioningLicensed;
	private final boolean javaMdxNativeAvailable;

	private final OlapProperties properties;
	private final CdClassRepository classRepository;
	private final OlapFunctionRepository functionRepository;
	private final OlapSchemaFunctionRepositorySnapshot schemaFunctionRepositorySnapshot;
	private final OlapModuleMethodsRepository moduleMethodsRepository;
	private final OlapBuilderConnectionPool connectionPool;
	/**
	 * Owned by this context: its contents are replaced only through setScriptDeclaredFunctions,
	 * and the same set instance is passed to every parsing context that setupParsingContext
	 * creates.
	 */
	private final Set<String> declaredFunctions = new HashSet<>();
	private final boolean restoredActivated;
	/**
	 * Stays null until setSchemaDef is called, so callers of getSchemaDef must handle null before
	 * then.
	 */
	private IOlapBuilderSchemaDef schemaDef;

	public OlapBuilderValidationContext(OlapRuntimeContext context, boolean restoredActivated, OlapEngineOfflineMode offlineMode,
			boolean perspectivesLicensed, boolean tablePartitioningLicensed, boolean factsPartitioningLicensed,
			boolean javaMdxNativeAvailable, OlapProperties properties, CdClassRepository classRepository,
			OlapFunctionRepository functionRepository, OlapSchemaFunctionRepositorySnapshot schemaFunctionRepositorySnapshot,
			OlapModuleMethodsRepository moduleMethodsRepository, OlapBuilderConnectionPool connectionPool, OlapBuilderErrorManager errorManager) {
		super(errorManager);
		this.context = context;
		this.restoredActivated = restoredActivated;
		// A null mode falls back to OFF, so isValidatingDataSource can call isReadActive without a
		// null check.
		this.offlineMode = offlineMode != null ? offlineMode : OlapEngineOfflineMode.OFF;

		this.perspectivesLicensed = perspectivesLicensed;
		this.tablePartitioningLicensed = tablePartitioningLicensed;
		this.factsPartitioningLicensed = factsPartitioningLicensed;
		this.javaMdxNativeAvailable = javaMdxNativeAvailable;

		this.properties = properties;
		this.classRepository = classRepository;

		this.functionRepository = functionRepository;
		this.schemaFunctionRepositorySnapshot = schemaFunctionRepositorySnapshot;
		this.moduleMethodsRepository = moduleMethodsRepository;

		this.connectionPool = connectionPool;
	}

	@Override
	public boolean isCancelling() {
		// Always false, and assertNotCancelling below does nothing, so validation cannot be
		// interrupted through this context.
		return false;
	}

	@Override
	public void assertNotCancelling(String message) {
	}

	public boolean isValidatingDataSource() {
		// The data source is checked only when the context was not restored-activated and offline
		// read mode is inactive; if either holds, this returns false.
		return !restoredActivated && !offlineMode.isReadActive();
	}

	public boolean isPerspectivesLicensed() {
		return perspectivesLicensed;
	}

	public boolean isTablePartitioningLicensed() {
		return tablePartitioningLicensed;
	}

	public boolean isFactsPartitioningLicensed() {
		return factsPartitioningLicensed;
	}

	public OlapBuilderConnectionPool getConnectionPool() {
		return connectionPool;
	}

	public MdxParsingContext setupParsingContext() {
		return new MdxParsingContext(properties, functionRepository, schemaFunctionRepositorySnapshot, declaredFunctions);
	}

	public OlapCompilationContext setupCompilationContext() {
		// Built anew on each call with the generic XMLA caller and the same properties and
		// repositories as the parsing context, but without the declared-function set.
		return new OlapCompilationContext(CdXmlaCaller.Generic, null, properties, classRepository, functionRepository, moduleMethodsRepository);
	}

	public boolean isIntrinsicMemberProperty(String name) {
		return memberPropertyManager.isIntrinsicProperty(name);
	}

	public void setScriptDeclaredFunctions(Set<String> declaredFunctions) {
		// Clearing first makes this a full replacement rather than a merge; the elements are
		// copied, so later changes to the caller's set do not reach this context.
		this.declaredFunctions.clear();
		this.declaredFunctions.addAll(declaredFunctions);
	}

	public IOlapBuilderSchemaDef getSchemaDef() {
		return schemaDef;
	}

	public void setSchemaDef(IOlapBuilderSchemaDef schemaDef) {
		this.schemaDef = schemaDef;
	}

	/**
	 * Reports the availability flag given to the constructor unchanged.
	 */
	public boolean isJavaMdxNativesActivated() {
		return javaMdxNativeAvailable;
	}

	public OlapRuntimeContext asRuntimeContext() {
		return context;
	}
}
