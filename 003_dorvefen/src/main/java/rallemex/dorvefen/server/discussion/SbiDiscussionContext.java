/*
 * Binds the docs request context and the OLAP engine request context of one call, and answers the
 * permission and visibility questions that the discussion code asks. Role checks delegate to the
 * engine's application permissions, while per-discussion write checks go back to
 * SbiDiscussion.isWrite. Its other job is turning the MDX strings attached to a comment into an
 * SbiFilter: entries are split into report names and MDX statements, the schema is resolved, and
 * each statement is evaluated into tuples. Every engine access sets a READ schema lock on the
 * shared request context and clears it in a finally block, so a failure never leaves the lock set.
 */
package rallemex.dorvefen.server.discussion;

import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.mdx.parser.exception.MdxParserException;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLock;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.discussion.index.SbiFilter;
import rallemex.dorvefen.server.discussion.index.SbiSubCube;
import rallemex.dorvefen.server.discussion.index.SbiSubCubeError;
import rallemex.dorvefen.server.discussion.index.SbiSubCubeTuples;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class SbiDiscussionContext
{
	private final IOlapDocsRequestContext docsContext;
	private final OlapEngineRequestContext engineRequestContext;

	public SbiDiscussionContext(IOlapDocsRequestContext docsContext, OlapEngineRequestContext engineRequestContext)
	{
		this.docsContext = docsContext;
		this.engineRequestContext = engineRequestContext;
	}

	public IOlapDocsRequestContext getDocsContext()
	{
		return docsContext;
	}

	/**
	 * Both the user name and the role name come from the docs context's principal, not from the
	 * engine context.
	 */
	public String getUserName()
	{
		final OlapPrincipal user = docsContext.getUser();
		return user.getName();
	}

	public String getRoleName()
	{
		final OlapPrincipal user = docsContext.getUser();
		return user.getRoleNameForDocs();
	}

	public OlapEngineRequestContext getOlapEngineContext()
	{
		return engineRequestContext;
	}

	public void assertDiscussionsAdministrator()
		throws OlapRoleAuthorizationException
	{
		final OlapRoleApplicationPermissions perms = engineRequestContext.getApplicationPermissions();
		perms.assertReportDashboardDiscussionsAdministratorEnabled();
	}

	public boolean isDiscussionsAdministrator()
	{
		final OlapRoleApplicationPermissions perms = engineRequestContext.getApplicationPermissions();
		return perms.isReportDashboardDiscussionsAdministratorEnabled();
	}

	public void assertDiscussionsWriter()
		throws OlapRoleAuthorizationException
	{
		final OlapRoleApplicationPermissions perms = engineRequestContext.getApplicationPermissions();
		perms.assertReportDashboardDiscussionsEditorEnabled();
	}

	public void assertDiscussionsReader()
		throws OlapRoleAuthorizationException
	{
		final OlapRoleApplicationPermissions perms = engineRequestContext.getApplicationPermissions();
		perms.assertReportDashboardDiscussionsReaderEnabled();
	}

	public boolean isDiscussionsReader()
	{
		final OlapRoleApplicationPermissions perms = engineRequestContext.getApplicationPermissions();
		return perms.isReportDashboardDiscussionsReaderEnabled();
	}

	/**
	 * A null path counts as visible, so discussions not tied to a report pass. Otherwise the
	 * caller needs the report/dashboard reader permission, and the repository must show the report
	 * to this docs context.
	 */
	public boolean isReportVisible(OlapDocsRepository docsRepository, @Nullable String reportPath)
	{
		if(reportPath == null)
			return true;
		final OlapRoleApplicationPermissions perms = engineRequestContext.getApplicationPermissions();
		if(!perms.isReportDashboardReaderEnabled())
			return false;
		return docsRepository.isReportDefinitionVisible(docsContext, reportPath);
	}

	public void assertReportVisible(OlapDocsRepository docsRepository, @Nullable String reportPath)
		throws OlapRoleAuthorizationException
	{
		if(!isReportVisible(docsRepository, reportPath))
			throw new OlapRoleAuthorizationException(OlapRoleDefinitionErrorCode.REPORT_NOT_AUTHORIZED, new Serializable[]{reportPath});
	}

	/**
	 * Null means no schema and counts as visible. An empty string is not treated like null and
	 * goes on to the engine lookup.
	 */
	public boolean isSchemaVisible(@Nullable String schemaName)
	{
		if(schemaName == null)
			return true;
		// The lock is installed before getAuthorizedSchema and removed in finally, whatever the
		// lookup returns or throws.
		final DorveFenSchemaAccessLock lockREAD = DorveFenSchemaAccessLock.create(schemaName, DorveFenSchemaAccessLockMode.READ);
		engineRequestContext.setSchemaAccessLock(lockREAD);
		try
		{
			final OlapEngineComponent engine = engineRequestContext.getOlapEngineComponent();
			final OlapSchema schema = engine.getAuthorizedSchema(engineRequestContext, DorveFenSchemaAccessLockMode.READ, schemaName);
			return schema != null;
		}
		finally
		{
			engineRequestContext.clearAccessReadWriteLock(lockREAD);
		}
	}

	public void assertSchemaVisible(@Nullable String schemaName)
		throws OlapRoleAuthorizationException
	{
		if(!isSchemaVisible(schemaName))
			throw new OlapRoleAuthorizationException(OlapRoleDefinitionErrorCode.SCHEMA_NOT_AUTHORIZED, new Serializable[]{schemaName});
	}

	/**
	 * Passes when resolveFilter completes. The resulting filter is dropped, and any resolution
	 * error propagates to the caller.
	 */
	public void assertSubCubeVisible(@Nullable String schemaName, @Nullable String[] mdx)
		throws OlapDocsErrorException
	{
		resolveFilter(schemaName, mdx);
	}

	/**
	 * Writer rights come from the key built by SbiDiscussion.asDiscussionKey. Both writer checks
	 * refuse with DISCUSSION_NOT_AUTHORIZED carrying the discussion id.
	 */
	public void assertDiscussionWriter(SbiDiscussion discussion)
		throws OlapRoleAuthorizationException
	{
		if(!discussion.isWrite(this))
			throw new OlapRoleAuthorizationException(OlapRoleDefinitionErrorCode.DISCUSSION_NOT_AUTHORIZED, new Serializable[]{discussion.getId()});
	}

	public void assertCommentWriter(SbiDiscussion discussion, String commentId)
		throws OlapRoleAuthorizationException
	{
		if(!discussion.isWrite(this, commentId))
			throw new OlapRoleAuthorizationException(OlapRoleDefinitionErrorCode.DISCUSSION_NOT_AUTHORIZED, new Serializable[]{discussion.getId()});
	}

	@Nullable
	public SbiFilter resolveFilter(@Nullable String schemaName, @Nullable String[] mdx)
		throws OlapDocsErrorException
	{
		// Null means no filter. An array, even an empty one, goes on to resolveSubCube and
		// SbiFilter.create.
		if(mdx == null)
			return null;

//		statements prefixed with "ic3string:" name reports, the others are MDX sub-cubes
		final Set<String> reportNames = new HashSet<String>();
		final List<String> statements = new ArrayList<>();
		// Example: {"ic3string:Sales", "[Geo].[US]", ""} gives report names {"Sales"} and
		// statements ["[Geo].[US]"]. Null and empty entries are dropped.
		for(int ii = 0; ii < mdx.length; ii++)
		{
			final String statement = mdx[ii];
			if(!CdStringUtils.isEmpty(statement))
			{
				if(statement.startsWith("ic3string:"))
					reportNames.add(statement.substring("ic3string:".length()));
				else
					statements.add(statement);
			}
		}
		// A non-null array is always passed here, so an empty schema name fails with
		// MISSING_SCHEMA even when every entry named a report.
		final SbiSubCube subCube = resolveSubCube(schemaName, statements.toArray(new String[statements.size()]));
		return SbiFilter.create(reportNames, subCube);
	}

	@Nullable
	private SbiSubCube resolveSubCube(@Nullable String schemaName, @Nullable String[] mdx)
		throws OlapDocsErrorException
	{
		if(mdx == null)
			return null;

		if(CdStringUtils.isEmpty(schemaName))
			throw new OlapDocsErrorException(OlapDocsErrorCode.MISSING_SCHEMA);
		// The schema is resolved once and shared by all statements. Each statement evaluation then
		// takes its own READ lock.
		final OlapSchema schema = resolveSchema(schemaName);

		final List<List<OlapTuple>> allTuples = new ArrayList<>();
		for(String statement : mdx)
		{
			if(!CdStringUtils.isEmpty(statement))
			{
				final List<OlapTuple> tuples = resolveSubCube(schema, statement);
				// Null results, from dimensions, hierarchies and levels, are skipped and add
				// nothing to the sub-cube.
				if(tuples != null)
					allTuples.add(tuples);
			}
		}
		return SbiSubCubeTuples.build(schema, allTuples);
	}

	private OlapSchema resolveSchema(String schemaName)
		throws OlapDocsErrorException
	{
		final DorveFenSchemaAccessLock lockREAD = DorveFenSchemaAccessLock.create(schemaName, DorveFenSchemaAccessLockMode.READ);
		engineRequestContext.setSchemaAccessLock(lockREAD);
		try
		{
			final OlapEngineComponent engine = engineRequestContext.getOlapEngineComponent();
			final OlapSchema schema = engine.getAuthorizedSchema(engineRequestContext, DorveFenSchemaAccessLockMode.READ, schemaName);
			// A null from getAuthorizedSchema is reported with MISSING_SCHEMA, the same code used
			// for an empty name.
			if(schema == null)
				throw new OlapDocsErrorException(OlapDocsErrorCode.MISSING_SCHEMA);
			return schema;
		}
		finally
		{
			engineRequestContext.clearAccessReadWriteLock(lockREAD);
		}
	}

	@Nullable
	private List<OlapTuple> resolveSubCube(OlapSchema schema, @Nullable String mdx)
		throws OlapDocsErrorException
	{
		final DorveFenSchemaAccessLock lockREAD = DorveFenSchemaAccessLock.create(schema.getName(), DorveFenSchemaAccessLockMode.READ);
		engineRequestContext.setSchemaAccessLock(lockREAD);
		try
		{
			final OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(engineRequestContext);
			try
			{
				// Parses the statement as a value expression without evaluating it, then
				// dispatches on the kind of entity it yields.
				final OlapEntity entity = helper.executeMdxValueExpressionWithNoEval(schema, null, mdx, "?");
				if(entity instanceof OlapTuple)
				{
					final OlapTuple tuple = (OlapTuple)entity;
					// An invalid tuple skips every else-if branch and reaches the throw below, so
					// it fails with COMMENT_SUBCUBE_TYPE_MISMATCH instead of being ignored.
					if(!tuple.isInvalid())
						return Collections.<OlapTuple>singletonList(tuple);
				}
				else if(entity instanceof OlapTupleSet)
				{
					final OlapTupleSet tupleSet = (OlapTupleSet)entity;
					return tupleSet.asTupleList().getTuples();
				}
				else if(entity instanceof OlapDimension)
				{
					// Dimensions, hierarchies and levels are logged at debug level and dropped
					// rather than rejected.
					OlapLoggers.MDX_EVALUATION.debug("[discussions] ignoring dimension sub-cube [" + ((OlapDimension)entity).getNameX() + "]");
					return null;
				}
				else if(entity instanceof OlapHierarchy)
				{
					OlapLoggers.MDX_EVALUATION.debug("[discussions] ignoring hierarchy sub-cube [" + ((OlapHierarchy)entity).getNameX() + "]");
					return null;
				}
				else if(entity instanceof OlapLevel)
				{
					OlapLoggers.MDX_EVALUATION.debug("[discussions] ignoring level sub-cube [" + ((OlapLevel)entity).getNameX() + "]");
					return null;
				}
				// Every other entity kind fails here, and the error carries the statement and the
				// entity's friendly type name.
				throw new OlapDocsErrorException(OlapDocsErrorCode.COMMENT_SUBCUBE_TYPE_MISMATCH, mdx, entity.getFriendlyTypeName());
			}
			catch(CdMdxScannerException|MdxParserException e)
			{
				// Only scanner and parser errors are wrapped, keeping their cause and message.
				// Other exceptions from the helper propagate unchanged.
				throw new OlapDocsErrorException(e, OlapDocsErrorCode.COMMENT_SUBCUBE_ERROR, mdx, e.getMessage());
			}
		}
		finally
		{
			engineRequestContext.clearAccessReadWriteLock(lockREAD);
		}
	}

	@Nullable
	public SbiFilter resolveFilterX(String discussionId, String commentId, @Nullable String schemaName, @Nullable String[] mdx)
	{
		try
		{
			// Does not pass on the docs or runtime errors of resolveFilter. Instead it logs a
			// warning naming the discussion and the comment, and returns a filter holding an
			// SbiSubCubeError for the schema.
			return resolveFilter(schemaName, mdx);
		}
		catch(OlapDocsErrorException|RuntimeException ex)
		{
			OlapLoggers.DOC_REPOSITORY.warn("[docs] discussion [" + discussionId + "] could not resolve comment [" + commentId + "] sub-cube", ex);
			return SbiFilter.create(new SbiSubCubeError(schemaName));
		}
	}
}
