/*
 * Evaluates an MDX expression against a schema and optional cube and returns the members it yields
 * as a data table, optionally preceded by a hierarchy's default member. doExecute records the MDX,
 * loads schema and cube under read locks, and evaluates the default-member expression and the main
 * expression. getIdentifiableList turns single-member tuples into rows with parent links and stops
 * at maxMemberCount. If that cap is hit and filter text was given, the list is rebuilt with
 * isAcceptingMember matching on caption or unique name. MDX evaluation errors and non-member
 * results become GVI error responses.
 */
package rallemex.dorvefen.server.gvi.request.getmembers;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.DataTable;

import rallemex.common.mdx.error.CdMdxException;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.component.OlapMissingSchemaException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.util.OlapNameIdentifiable;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviMdxEntitiesDataTable;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.gvi.request.common.errors.GviException;

import gnu.trove.TObjectIntHashMap;

import java.util.Locale;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Get members query implementation, returning the members of an MDX expression as {@link DataTable}.
 *
 */
public class GviGetMembersQuery
    extends GviOlapCubeQuery {

  private final String mdx;
  /**
   * Upper bound on rows, the default member row included; 2048 when the client gives none.
   */
  private final int maxMemberCount;
  /**
   * Trimmed and lower-cased once here so matching can compare against lower-cased names; blank
   * input is stored as null, meaning no filtering.
   */
  @Nullable
  private final String filter;
  /**
   * Unique name of a hierarchy whose default member is listed as the first row when set.
   */
  @Nullable
  private final String defaultMemberHierarchyUniqueName;

  public GviGetMembersQuery(DataSourceParameters dsParameters,
                            String uuid,
                            String schema,
                            @Nullable String cubeName,
                            String mdx,
                            @Nullable Integer maxMemberCount,
                            @Nullable String filter,
                            @Nullable String defaultMemberHierarchyUniqueName) {
    super(dsParameters, uuid, schema, cubeName);
    this.mdx = mdx;
    this.maxMemberCount = maxMemberCount == null ? 2048 : maxMemberCount;
    this.filter = filter == null || filter.trim().isEmpty() ? null : filter.trim().toLowerCase();
    this.defaultMemberHierarchyUniqueName = defaultMemberHierarchyUniqueName;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Get Members";
  }

  @Override
  protected GviResponse doExecute(GviQueryContext queryContext)
      throws OlapMissingSchemaException, TypeMismatchException, GviException {
    OlapEngineRequestContext olapEngineRequestContext = queryContext.getOlapEngineRequestContext();
    try {
      // Recorded before any evaluation, so the MDX is on record even when evaluation fails.
      olapEngineRequestContext.onMdxDetailAdded("MDX", getSchema(), mdx);
      OlapEngineMdxHelper mdxHelper = OlapEngineMdxHelper.create(olapEngineRequestContext, null, null);
      OlapSchema schema = getExistingLoadedSchema(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ);
      OlapCube loadedCube = getLoadedCube(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ, cubeName);

      OlapNameContext nameContext;
      // Without a loaded cube, names use the request's naming context and no cube permissions are
      // consulted.
      if (loadedCube != null) {
        nameContext = getPermissions(olapEngineRequestContext, schema, loadedCube)
            .getNamingContext(olapEngineRequestContext.getNameContext());
      } else {
        nameContext = olapEngineRequestContext.getNameContext();
      }

      OlapEntity defaultMember;
      if (defaultMemberHierarchyUniqueName != null) {
        // Builds an expression such as a hierarchy name followed by .defaultMember; each
        // evaluation gets a fresh random UUID.
        defaultMember = mdxHelper.executeMdxValueExpression(schema, cubeName,
            defaultMemberHierarchyUniqueName + ".defaultMember", UUID.randomUUID().toString());
      } else {
        defaultMember = null;
      }

      OlapEntity result = mdxHelper.executeMdxValueExpression(schema, cubeName, mdx, UUID.randomUUID().toString());
      GviMdxEntitiesDataTable rows = getIdentifiableList(olapEngineRequestContext.getLocale(), nameContext, defaultMember,
          result, null);
      // The first pass ignores the filter; it applies only when that pass reaches the cap, so
      // small results come back whole. Example: cap 2048, 3000 members, filter "east": the first
      // pass stops at 2048 rows, and the second keeps only matching members, still at most 2048.
      if (rows.size() >= maxMemberCount && filter != null) {
        rows = getIdentifiableList(olapEngineRequestContext.getLocale(), nameContext, defaultMember, result, filter);
      }

      // asDataTable
      DataTable dataTable = rows.asDataTable();
      return new GviDataTableResponse(queryContext, dsParameters, dataTable);
    } catch (CdMdxException ex) {
      // MDX errors are rendered as a message in the request locale and returned as an error
      // response rather than thrown.
      OlapBabylonService babylon = new OlapBabylonService(olapEngineRequestContext.getLocale());
      String message = ex.getError().asMessage(babylon);
      return asError(dsParameters, new GviError(GviErrorCode.MDX_EVAL_ERROR, message));
    } catch (EntityTypeMismatchException ex) {
      // Non-member results and tuples with other than one member are reported with the offending
      // MDX or type text.
      return asError(dsParameters, new GviError(GviErrorCode.MDX_MEMBERS_EXPECTED, ex.getMdx()));
    }
  }

  /**
   * Builds the rows for one pass: the default member first, then the members of result, filtered
   * when filter is non-null. Throws EntityTypeMismatchException when the default member or the
   * result is not a member, or when a tuple holds other than one member.
   */
  private GviMdxEntitiesDataTable getIdentifiableList(Locale locale,
                                                      OlapNameContext nameContext,
                                                      @Nullable OlapEntity defaultMember,
                                                      OlapEntity result,
                                                      @Nullable String filter)
      throws EntityTypeMismatchException {
    GviMdxEntitiesDataTable rows = new GviMdxEntitiesDataTable();

    if (defaultMember != null) {
      // The default member is added without the filter and counts toward maxMemberCount.
      if (defaultMember instanceof OlapMember) {
        rows.addWithCaption(locale, nameContext, (OlapMember) defaultMember);
      } else {
        throw new EntityTypeMismatchException("member type mismatch (actual:" + defaultMember.getFriendlyTypeName() + ")");
      }
    }

    if (result instanceof OlapTupleSet) {
      OlapIterator<? extends OlapTuple> tuples = ((OlapTupleSet) result).getIterator(false);
      tuples.reset();
      // Maps each added member to its row index plus one, so the map's 0 for an absent key becomes
      // -1, meaning no parent, after subtracting one.
      TObjectIntHashMap<OlapMember> map = new TObjectIntHashMap<OlapMember>();
      OlapTuple tuple;
      // Ends at the end of the set or once the cap is reached; the next tuple is fetched before
      // the size is checked.
      while ((tuple = tuples.next()) != null && rows.size() < maxMemberCount) {
        if (tuple.getMemberCount() == 1) {
          OlapMember member = tuple.getMember(0);
          if (isAcceptingMember(locale, nameContext, filter, member)) {
            int key = -1;
            if (member.getParent() != null) {
              // Example: a parent added when two rows existed sits at index 2 and is stored as 3,
              // so its child gets key 2. A parent not listed earlier gives 0 - 1 = -1, so children
              // only link to parents that came before them.
              key = map.get(member.getParent()) - 1;
            }
            map.put(member, rows.size() + 1);
            rows.addWithCaption(locale, nameContext, member, key);
          }
        } else {
          // One bad tuple fails the whole request as a type mismatch, discarding rows already
          // built.
          throw new EntityTypeMismatchException(tuple.toMdxString(nameContext, false, -1));
        }
      }
    } else if (result instanceof OlapNameIdentifiable) {
      // A name-identifiable result that is not a member is a type mismatch. Other result types produce no
      // rows.
      if (!(result instanceof OlapMember)) {
        throw new EntityTypeMismatchException("member type mismatch (actual:" + result.getFriendlyTypeName() + ")");
      }
      OlapMember member = (OlapMember) result;
      // A single member result is still subject to the filter.
      if (isAcceptingMember(locale, nameContext, filter, member)) {
        rows.addWithCaption(locale, nameContext, member);
      }
    }

    return rows;
  }

  /**
   * Any member passes when filter is null. Otherwise a member matches if its lower-cased caption
   * contains the filter or its lower-cased unique name starts with it. Example: filter "york"
   * matches caption "New York"; filter "[geo" matches unique name "[Geo].[All]" by prefix.
   */
  private boolean isAcceptingMember(Locale locale, OlapNameContext nameContext, @Nullable String filter, OlapMember member) {
    if (filter == null) {
      return true;
    }
    if (member.getCaption(locale, nameContext).toLowerCase().contains(filter)) {
      return true;
    }
    if (member.getUniqueName(nameContext).toLowerCase().startsWith(filter)) {
      return true;
    }
    return false;
  }

  /**
   * Private signal for results that are not single members; it extends Throwable directly, so it
   * is declared and caught in doExecute, and it carries the text sent back to the client.
   */
  private static class EntityTypeMismatchException
      extends Throwable {

    private static final long serialVersionUID = -1414600550521174824L;

    private final String mdx;

    public EntityTypeMismatchException(String mdx) {
      super(mdx);
      this.mdx = mdx;
    }

    public String getMdx() {
      return mdx;
    }
  }
}
