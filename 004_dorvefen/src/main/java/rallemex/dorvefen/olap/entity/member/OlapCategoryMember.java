/*
 * Builds a category member whose evaluation is delegated to a logic factory created in the
 * constructor, and whose scope decides whether it is attached to a session context, a request
 * context or neither. For non-request scopes whose properties ask for added children, child setup
 * is deferred until the children are read: a lazy initializer runs the on-demand static setup
 * before the stored children are returned. registerToCluster builds a cluster definition for the
 * member and for each direct category child. It sends them to the local cluster under the schema,
 * session or statement references that match the scope.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.common.exception.CdRuntimeException;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.cluster.master.local.M_LocalCluster;
import rallemex.dorvefen.cluster.master.schema.M_SchemaSubCubeFactory;
import rallemex.dorvefen.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.dorvefen.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_CategoryDef;
import rallemex.dorvefen.cluster.shared.schema.S_FactSubCube;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaRef;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.dorvefen.olap.entity.common.OlapMemberChildren;
import rallemex.dorvefen.olap.entity.dimension.OlapDimensionality;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;
import org.jetbrains.annotations.Nullable;

public abstract class OlapCategoryMember extends OlapAbstractCategoryMember {

	private final OlapHierarchyScope scope;
	private final OlapCategoryMemberLogicFactory logicFactory;
	/**
	 * Stays null unless hasOnDemandChildren was true at construction; its initialize step returns
	 * null, so only its side effect on the logic factory matters.
	 */
	private LazyInitializer<Object> onDemandInitializer;

	/*
	 * creation by name
	 */
	protected OlapCategoryMember(OlapMdxStatementExecutionContext context, OlapInstr instr, OlapHierarchyScope scope, OlapEntityIdentifier id, boolean dynamicEvaluation, OlapInstr formula, OlapCategoryMemberProperties properties, OlapMember parent, String name) {
		// Only SESSION scope passes a session context and only REQUEST scope passes a request
		// context, so a SCHEMA category gets null for both.
		super(OlapCategoryMember.extractSession(context, scope), OlapCategoryMember.extractRequest(context, scope), parent, name);
		this.scope = scope;
		this.logicFactory = new OlapCategoryMemberLogicFactory(this, context, instr, scope, id, dynamicEvaluation, formula, properties);
		// The static request setup runs before the children checks below, which read properties
		// through logicFactory and so need it assigned.
		this.logicFactory.setupForRequestStaticEvaluation(context);
		// A parent that adds its children on demand cannot take a child created by name; the error
		// carries the child name and the parent name. The level constructor below has no such
		// check.
		if (parent instanceof OlapCategoryMember p && p.hasOnDemandChildren()) {
			throw new OlapEvaluationException(context, OlapErrorCode.CAT_CREATE_CHILD_IN_ADD_CHILDREN, name, parent.getNameX());
		}
		// Checked after logicFactory is assigned, because hasOnDemandChildren reads the properties
		// held by the factory.
		if (hasOnDemandChildren()) {
			createOnDemandInitiliazer();
		}
	}

	/*
	 * creation at a given level
	 */
	protected OlapCategoryMember(OlapMdxStatementExecutionContext context, OlapInstr instr, OlapHierarchyScope scope, OlapEntityIdentifier id, boolean dynamicEvaluation, OlapInstr formula, OlapCategoryMemberProperties properties, OlapMember parent, OlapLevel level) {
		super(OlapCategoryMember.extractSession(context, scope), OlapCategoryMember.extractRequest(context, scope), parent, level);
		this.scope = scope;
		this.logicFactory = new OlapCategoryMemberLogicFactory(this, context, instr, scope, id, dynamicEvaluation, formula, properties);
		this.logicFactory.setupForRequestStaticEvaluation(context);
		if (hasOnDemandChildren()) {
			createOnDemandInitiliazer();
		}
	}

	private void createOnDemandInitiliazer() {
		onDemandInitializer = new LazyInitializer<>() {
			@Override
			protected OlapMemberChildren initialize() {
				OlapCategoryMember.this.setupChildrenForOnDemandStaticEvaluation();
				return null;
			}
		};
	}

	private boolean hasOnDemandChildren() {
		// A REQUEST category never gets on-demand children, even when its properties set
		// addChildren.
		return scope != OlapHierarchyScope.REQUEST && logicFactory.getProperties().addChildren();
	}

	@Override
	protected OlapMemberChildren getMemberChildren() {
		// onDemandInitializer is null for request categories and categories without added children
		if (onDemandInitializer != null) {
			// get runs the on-demand static setup before super reads the children; a
			// ConcurrentException from it is rethrown unchecked with a short context message.
			try {
				onDemandInitializer.get();
			} catch (ConcurrentException e) {
				throw new CdRuntimeException(e, "Creating Category children");
			}
		}
		return super.getMemberChildren();
	}

	@Nullable
	private static OlapEngineSessionContext extractSession(OlapMdxStatementExecutionContext context, OlapHierarchyScope scope) {
		return scope == OlapHierarchyScope.SESSION ? context.getSessionContext() : null;
	}

	@Nullable
	private static OlapEngineRequestContext extractRequest(OlapMdxStatementExecutionContext context, OlapHierarchyScope scope) {
		return scope == OlapHierarchyScope.REQUEST ? context.getRequestContext() : null;
	}

	void setupChildrenForOnDemandStaticEvaluation() {
		this.logicFactory.setupForOnDemandStaticEvaluation();
	}

	/**
	 * Installs a new empty children collection on this member and returns that same instance.
	 */
	OlapMemberChildren resetOnDemandChildren() {
		OlapMemberChildren emptyChildren = createEmptyChildren();
		setMemberChildren(emptyChildren);
		return emptyChildren;
	}

	public OlapCategoryMemberProperties getProperties() {
		return logicFactory.getProperties();
	}

	@Override
	public OlapHierarchyScope getScope() {
		return scope;
	}

	@Override
	public boolean isDynamicCategory() {
		return logicFactory.isDynamic();
	}

	@Override
	public boolean isOtherCategory() {
		return logicFactory.isOtherCategory();
	}

	@Override
	@Nullable
	public OlapIterator<? extends OlapTuple> getTupleIterator() {
		return logicFactory.getTupleIterator();
	}

	@Override
	@Nullable
	public OlapSubCubeEntity getSubCube() {
		return logicFactory.getSubCube();
	}

	@Override
	public void touch() {
		this.logicFactory.touch();
	}

	@Override
	public OlapMember addChild(OlapBuilderContext context, OlapMember child) {
		return super.addChild(context, child);
	}

	@Override
	public boolean isIn4Facts(OlapDimensionality dimensionality) {
		// Makes sure the on-demand static setup has been done before the base class answers the
		// fact question.
		logicFactory.setupForOnDemandStaticEvaluation();
		return super.isIn4Facts(dimensionality);
	}

	OlapAbstractCategoryMemberLogic getLogic() {
		return this.logicFactory.getLogic();
	}

	public boolean hasLogic() {
		return this.logicFactory.hasLogic();
	}

	public void createRequestDynamicLogic(OlapMdxStatementExecutionContext context) {
		this.logicFactory.setupForRequestDynamicEvaluation(context);
	}

	public void initRequestDynamicLogic(OlapMdxStatementExecutionContext context) {
		this.logicFactory.initForRequestDynamicEvaluation(context);
	}

	@Override
	public void resetCategory() {
		this.logicFactory.reset();
	}

	public void registerToCluster(OlapMdxStatementExecutionContext context) {
		OlapMdxStatementExecutionContext sContext = context;
		// Children definitions come through getMemberChildren, so an on-demand category runs its
		// deferred setup before its children are registered.
		S_CategoryDef categoryDef = createCategoryDef();
		List<S_CategoryDef> childrenCategoryDef = createChildrenCategoryDef();

		OlapEngineApplicationContext applicationContext = sContext.getApplicationContext();
		M_LocalCluster cluster = applicationContext.getCluster();
		// Each wider scope adds one reference: SCHEMA sends only the schema ref, SESSION adds the
		// session context ref, and REQUEST also adds the statement's own cluster ref. Any other
		// scope value throws.
		switch (scope) {
			case SCHEMA -> {
				S_SchemaRef schemaRef = sContext.getSchema().getClusterRef();
				cluster.createSchemaCategory(schemaRef, categoryDef, childrenCategoryDef);
			}
			case SESSION -> {
				S_SchemaRef schemaRef = sContext.getSchema().getClusterRef();
				S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
				cluster.createSessionCategory(schemaRef, sessionContextRef, categoryDef, childrenCategoryDef);
			}
			case REQUEST -> {
				S_SchemaRef schemaRef = sContext.getSchema().getClusterRef();
				S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
				S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
				cluster.createRequestCategory(schemaRef, sessionContextRef, mdxStatementContextRef, categoryDef, childrenCategoryDef);
			}
			default -> {
				throw new RuntimeException("internal error: unexpected category scope [" + scope + "]");
			}
		}
	}

	private S_CategoryDef createCategoryDef() {
		S_FactSubCube subCube = M_SchemaSubCubeFactory.createForCategory(this);
		return new S_CategoryDef(this, subCube);
	}

	/**
	 * Only direct children that are OlapAbstractCategoryMember instances are included; other
	 * members are skipped, and with no such children the list is empty.
	 */
	private List<S_CategoryDef> createChildrenCategoryDef() {
		List<S_CategoryDef> categories = new ArrayList<>();
		for (OlapMember child : getMemberChildren().iterable()) {
			if (child instanceof OlapAbstractCategoryMember category) {
				S_FactSubCube subCube = M_SchemaSubCubeFactory.createForCategory(category);
				categories.add(new S_CategoryDef(category, subCube));
			}
		}
		return categories;
	}

}
