/*
 * Tracks category member hierarchies per schema. A concurrent map holds one SchemaInformation per
 * schema, which the public methods create on first use under a lock on the map; subclasses decide
 * how it is built and report the scope through getScope. Each SchemaInformation indexes its
 * hierarchies both by dimension and in one flat list, and hands out increasing index offsets,
 * guarding all of this by synchronizing on its schema object. Schema, partition, script,
 * write-back and security events all discard the category members and bitmaps of every hierarchy
 * while keeping the hierarchies registered, and session end deletes their members.
 */
package rallemex.dorvefen.olap.eval.catmember;

import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.catmember.OlapCategoryHierarchyProperties;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBaseCategoryMemberManager implements IOlapBaseCategoryMemberManager
{

    /* ---------------------------------------------------------------------------------------------------------------------------------
     * members
     * --------------------------------------------------------------------------------------------------------------------------------- */
    protected final ConcurrentHashMap<OlapSchema, SchemaInformation> schemaInfos = new ConcurrentHashMap<>();

    /* ---------------------------------------------------------------------------------------------------------------------------------
     * create / drop hierarchy
     * --------------------------------------------------------------------------------------------------------------------------------- */
    public OlapHierarchy createCategoryMemberHierarchy(IOlapEvaluationExceptionContext context, OlapNameContext nameContext, OlapDimension schemaDimension, String hierarchyName,
            OlapCategoryHierarchyProperties properties)
    {
        // The schema is taken from the dimension, so a hierarchy is filed under the schema that
        // owns its dimension.
        OlapSchema schema = schemaDimension.getSchema();
        SchemaInformation schemaInfo = getOrCreateSchemaInfo(schema);
        return schemaInfo.createCategoryMemberHierarchy(context, nameContext, schemaDimension, hierarchyName, properties);
    }

    public boolean dropCategoryMemberHierarchy(OlapNameContext nameContext, OlapHierarchy hierarchy)
    {
        // The owning schema is found through the hierarchy's dimension. If no entry exists yet,
        // one is created, and it then finds nothing to drop.
        OlapDimension schemaDimension = hierarchy.getDimension();
        OlapSchema schema = schemaDimension.getSchema();
        SchemaInformation schemaInfo = getOrCreateSchemaInfo(schema);
        return schemaInfo.dropCategoryMemberHierarchy(nameContext, hierarchy);
    }

    /* ---------------------------------------------------------------------------------------------------------------------------------
     * access category member hierarchies
     * --------------------------------------------------------------------------------------------------------------------------------- */
    @Nullable
    public List<OlapHierarchy> getAllCategoryMemberHierarchies(OlapSchema schema)
    {
        // Returns a read-only view of the flat list rather than a copy, so it reflects later
        // creations and drops.
        SchemaInformation schemaInfo = getOrCreateSchemaInfo(schema);
        return schemaInfo.getAllCategoryMemberHierarchies();
    }

    public boolean hasCategoryHierarchy(OlapSchema schema)
    {
        // Creates the schema entry if it is missing, in which case the answer is false.
        SchemaInformation schemaInfo = getOrCreateSchemaInfo(schema);
        return schemaInfo.hasCategoryHierarchy();
    }

    @Nullable
    protected SchemaInformation getSchemaInfo(OlapSchema schema)
    {
        // Unlike the other lookups, this one does not create an entry and returns null for an
        // unknown schema. The map finds entries by equals, so an equal but distinct schema object
        // is rejected by the identity check below, and the error names the scope and both schema
        // names.
        SchemaInformation schemaInfo = this.schemaInfos.get(schema);

        if ((schemaInfo != null) && (schema != schemaInfo.schema))
        {
            throw new RuntimeException(
                    "internal error : inconsistent category hierarchy schema information (" + getScope() + ") : " + schema.getName() + " / " + schemaInfo.schema.getName());
        }

        return schemaInfo;
    }

    private SchemaInformation getOrCreateSchemaInfo(OlapSchema schema)
    {
        // The lock on the map makes the lookup and the put a single step, so two threads asking
        // for the same new schema get the same SchemaInformation. Without it, one thread could
        // replace the other's entry and lose the hierarchies already registered in it.
        synchronized (this.schemaInfos)
        {
            SchemaInformation info = this.schemaInfos.get(schema);

            if (info == null)
            {
                info = createSchemaInformation(schema);
                this.schemaInfos.put(schema, info);
            }

            return info;
        }
    }

    /**
     * Called by getOrCreateSchemaInfo while it holds the map lock, and only when no entry exists
     * for the schema.
     */
    protected abstract SchemaInformation createSchemaInformation(OlapSchema schema);

    /* ---------------------------------------------------------------------------------------------------------------------------------
     * internal classes
     * --------------------------------------------------------------------------------------------------------------------------------- */
    protected abstract class SchemaInformation
    {

        /**
         * The schema also serves as the lock for every method of this class that touches the
         * fields below, so any other code synchronizing on the same schema waits for these methods
         * as well.
         */
        private final OlapSchema schema;

        /**
         * Per-dimension lists used for duplicate-name checks. A dimension's list is created with
         * its first hierarchy and stays in place after drops, possibly empty.
         */
        private final Map<OlapDimension, List<OlapHierarchy>> categoryMemberHierarchies = new HashMap<>();

        /**
         * Holds the same hierarchies as the map values, in creation order. The event handlers,
         * hasCategoryHierarchy and getAllCategoryMemberHierarchies all walk this list.
         */
        private final List<OlapHierarchy> flatCategoryMemberHierarchies = new ArrayList<>();

        /**
         * Starts at 0 and grows by one per created hierarchy, and drops never lower it. For
         * example, after creating three hierarchies and dropping one, the next hierarchy gets 3.
         */
        private int nextHierarchyIndexOffset;

        /* ---------------------------------------------------------------------------------------------------------------------------------
         * constructor
         * --------------------------------------------------------------------------------------------------------------------------------- */
        SchemaInformation(OlapSchema schema)
        {
            this.schema = schema;
        }

        /* ---------------------------------------------------------------------------------------------------------------------------------
         * on session destroyed
         * --------------------------------------------------------------------------------------------------------------------------------- */
        void onSessionDestroyed()
        {
            // Deletes the members of each hierarchy but leaves the hierarchies registered in both
            // collections.
            synchronized (this.schema)
            {
                for (OlapHierarchy categoryHierarchy : this.flatCategoryMemberHierarchies)
                {
                    categoryHierarchy.deleteAllCategoryMembers();
                }
            }
        }

        /* ---------------------------------------------------------------------------------------------------------------------------------
         * schema / partition(s) / script events
         * --------------------------------------------------------------------------------------------------------------------------------- */
        void onSchemaMerged()
        {
            // Every event handler here performs the same reset and ignores its argument, so the
            // cached members and bitmaps of all hierarchies are dropped whatever changed.
            deleteCategoryHierarchyBitmaps();
        }

        void onSchemaMergedOnError()
        {
            deleteCategoryHierarchyBitmaps();
        }

        void onSchemaPartitionsUnloaded(OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo)
        {
            deleteCategoryHierarchyBitmaps();
        }

        void onSchemaPartitionsLoaded(OlapSchemaLoadPartitionsInfo loadPartitionsInfo)
        {
            deleteCategoryHierarchyBitmaps();
        }

        void onSchemaPartitionsLoadError()
        {
            deleteCategoryHierarchyBitmaps();
        }

        void onSchemaIncrLoaded(OlapSchemaIncrLoadInfo incrLoadInfo)
        {
            deleteCategoryHierarchyBitmaps();
        }

        void onSchemaIncrLoadedOnError()
        {
            deleteCategoryHierarchyBitmaps();
        }

        void onScriptStatementApplied(OlapScriptInformation information)
        {
            deleteCategoryHierarchyBitmaps();
        }

        void onWriteBackCommitted()
        {
            deleteCategoryHierarchyBitmaps();
        }

        void onSecurityPermissionsRemoved()
        {
            deleteCategoryHierarchyBitmaps();
        }

        void onSecurityPermissionsSwitched(@Nullable IOlapSchemaPermission permissions)
        {
            deleteCategoryHierarchyBitmaps();
        }

        /* ---------------------------------------------------------------------------------------------------------------------------------
         * delete category hierarchies bitmaps
         * --------------------------------------------------------------------------------------------------------------------------------- */
        void deleteCategoryHierarchyBitmaps()
        {
            // Holding the schema lock keeps create and drop from changing the flat list during the
            // loop, which would otherwise fail with a ConcurrentModificationException.
            synchronized (this.schema)
            {
                for (OlapHierarchy categoryHierarchy : this.flatCategoryMemberHierarchies)
                {
                    /* delete category members list */
                    categoryHierarchy.resetCategoryMembers();

                    /* delete category members and category hierarchy bitmaps */
                    this.schema.deleteCategoryHierarchyBitmaps(categoryHierarchy);
                }
            }
        }

        /* ---------------------------------------------------------------------------------------------------------------------------------
         * drop hierarchy
         * --------------------------------------------------------------------------------------------------------------------------------- */
        boolean dropCategoryMemberHierarchy(OlapNameContext nameContext, OlapHierarchy hierarchy)
        {
            synchronized (this.schema)
            {
                // The dimension decides which list to search. The flat list and member deletion
                // are only touched when the hierarchy was found in that list, so an unknown or
                // already dropped hierarchy changes nothing.
                OlapDimension schemaDimension = hierarchy.getDimension();

                List<OlapHierarchy> hierarchies = this.categoryMemberHierarchies.get(schemaDimension);

                if (hierarchies != null)
                {
                    if (hierarchies.remove(hierarchy))
                    {
                        /* remove hierarchy from flat list */
                        this.flatCategoryMemberHierarchies.remove(hierarchy);

                        /* delete all category members */
                        hierarchy.deleteAllCategoryMembers();
                    }
                }
            }

            return false;
        }

        /* ---------------------------------------------------------------------------------------------------------------------------------
         * create category member hierarchy
         * --------------------------------------------------------------------------------------------------------------------------------- */
        OlapHierarchy createCategoryMemberHierarchy(IOlapEvaluationExceptionContext context, OlapNameContext nameContext, OlapDimension schemaDimension, String categoryHierarchyName,
                OlapCategoryHierarchyProperties properties)
        {
            // The duplicate check, the offset increment and both insertions run under one lock, so
            // two concurrent creations of the same name cannot both pass the check.
            synchronized (this.schema)
            {
                /* lookup all hierarchies of category member */
                List<OlapHierarchy> hierarchies = this.categoryMemberHierarchies.get(schemaDimension);

                /* create hierarchies list, if necessary */
                if (hierarchies == null)
                {
                    hierarchies = new ArrayList<>();
                    this.categoryMemberHierarchies.put(schemaDimension, hierarchies);
                }

                /* check that category hierarchy does not exist */
                OlapHierarchy hierarchy = lookupCategoryMemberHierarchy(nameContext, hierarchies, categoryHierarchyName);

                // A duplicate throws before the offset is advanced, so a failed creation consumes
                // no offset and registers nothing; only the empty list for a new dimension may
                // remain.
                if (hierarchy != null)
                {
                    OlapErrorCode errorCode = OlapErrorCode.CAT_HIERARCHY_DUPLICATED;
                    throw new OlapEvaluationException(context, errorCode, getScope(), categoryHierarchyName);
                }

                /* create category member hierarchy */
                int hierarchyIndexOffset = getAndIncrementNextHierarchyIndexOffset();

                // The helper uses this offset for non-schema scopes. For schema scope it takes the
                // index from the schema instead, but the offset has still been advanced.
                hierarchy = OlapCreateCategoryHierarchyHelper.createCategoryHierarchy(getScope(), hierarchyIndexOffset, schemaDimension, categoryHierarchyName, properties);

                /* assert that category hierarchy does not exists in dimension */
                if (getScope() != OlapHierarchyScope.SCHEMA)
                {
                    // Outside schema scope, the dimension checks the new hierarchy against the
                    // hierarchies it already has. This runs after the hierarchy is built but
                    // before it is registered, so a failure leaves both collections untouched.
                    schemaDimension.assertMissingHierarchy(hierarchy);
                }

                /* add hierarchy to list */
                hierarchies.add(hierarchy);

                /* add hierarchy to flat list */
                this.flatCategoryMemberHierarchies.add(hierarchy);

                return hierarchy;
            }
        }

        /* ---------------------------------------------------------------------------------------------------------------------------------
         * access hierarchy index offset
         * --------------------------------------------------------------------------------------------------------------------------------- */
        int getNextHierarchyIndexOffset()
        {
            // Reads the offset without taking the schema lock, unlike the increment path used
            // during creation.
            return this.nextHierarchyIndexOffset;
        }

        int getAndIncrementNextHierarchyIndexOffset()
        {
            // Post-increment returns the current value and then advances it, giving 0 on the first
            // call and 1 on the second. Callers in this class hold the schema lock.
            return this.nextHierarchyIndexOffset++;
        }

        /* ---------------------------------------------------------------------------------------------------------------------------------
         * read category member hierarchy by name
         * --------------------------------------------------------------------------------------------------------------------------------- */
        @Nullable
        OlapHierarchy lookupCategoryMemberHierarchy(OlapNameContext nameContext, List<OlapHierarchy> hierarchies, String hierarchyName)
        {
            synchronized (this.schema)
            {
                // A linear scan returns the first name match, or null for an empty list or no
                // match. The lock is re-entrant when this is called from create, which already
                // holds it.
                int size = hierarchies.size();

                for (int ii = 0; ii < size; ii++)
                {
                    OlapHierarchy hierarchy = hierarchies.get(ii);

                    if (OlapCaseInsensitiveName.equals(hierarchy.getName(nameContext), hierarchyName))
                    {
                        return hierarchy;
                    }
                }
            }

            return null;
        }

        /* ---------------------------------------------------------------------------------------------------------------------------------
         * check category hierarchy for schema
         * --------------------------------------------------------------------------------------------------------------------------------- */
        boolean hasCategoryHierarchy()
        {
            synchronized (this.schema)
            {
                // True only when some registered hierarchy's dimension belongs to a schema equal
                // to this one; an empty flat list gives false without looping.
                if (!this.flatCategoryMemberHierarchies.isEmpty())
                {
                    for (OlapHierarchy flatCategoryMemberHierarchy : this.flatCategoryMemberHierarchies)
                    {
                        OlapDimension schemaDimension = flatCategoryMemberHierarchy.getDimension();
                        OlapSchema categorySchema = schemaDimension.getSchema();

                        if (categorySchema.equals(this.schema))
                        {
                            return true;
                        }
                    }
                }

                return false;
            }
        }

        /* ---------------------------------------------------------------------------------------------------------------------------------
         * access category hierarchies
         * --------------------------------------------------------------------------------------------------------------------------------- */
        List<OlapHierarchy> getAllCategoryMemberHierarchies()
        {
            synchronized (this.schema)
            {
                return Collections.unmodifiableList(this.flatCategoryMemberHierarchies);
            }
        }
    }
}
