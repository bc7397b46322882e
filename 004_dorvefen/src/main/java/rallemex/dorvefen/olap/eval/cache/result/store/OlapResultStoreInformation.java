/*
 * Captures the identity of a cached MDX result (locale, role, schema, schema refresh time,
 * permissions id and MDX hash), together with the request id and the moment the instance was
 * built. The constructor fixes every field and precomputes an estimated memory footprint, which
 * sizeOf returns. The same values feed the log methods, the consistency check between a stored
 * entry and the current request, and the query properties and HTTP headers that report a cache
 * hit. One log overload prints this entry alongside a result, and the other prints it side by side
 * with another instance.
 */
package rallemex.dorvefen.olap.eval.cache.result.store;

import rallemex.common.collection.CdStrPair;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.tests.CdTestUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapResultStoreInformation
{

    /**
     * Shallow size shared by all instances: the first constructor call computes it and later calls
     * reuse it, with -1 meaning it has not been computed yet.
     */
    private static long SHALLOW_SIZE_OF = -1;

    /* ---------------------------------------------------------------------------------------------------------------------------------
     * member variables
     * --------------------------------------------------------------------------------------------------------------------------------- */
    public final String locale;

    public final String roleName;

    public final String schemaName;

    public final String schemaId;

    public final long schemaRefreshTimestamp;

    public final String schemaRefreshTime;

    public final String schemaPermsId;

    public final String mdxHash;

    public final long requestExecTimestamp;

    public final long requestId;

    public final String requestExecTime;

    private final long sizeOf;

    /* ---------------------------------------------------------------------------------------------------------------------------------
     * constructors
     * --------------------------------------------------------------------------------------------------------------------------------- */
    public OlapResultStoreInformation(String locale, String roleName, String schemaName, String schemaId, Date schemaRefreshTime, String schemaPermsId, String mdxHash,
            long requestId)
    {
        this.locale = locale;
        this.roleName = roleName;
        this.schemaName = schemaName;
        this.schemaId = schemaId;
        // schemaRefreshTime must not be null. Its millisecond value is kept for exact comparison
        // in assertConsistency, while the formatted string is only used for display.
        this.schemaRefreshTimestamp = schemaRefreshTime.getTime();
        this.schemaRefreshTime = CdTimeUtils.formatServerTimeForRequest(schemaRefreshTime);
        this.schemaPermsId = schemaPermsId;
        this.mdxHash = mdxHash;
        this.requestId = requestId;

        // The execution time comes from the clock at this point, so it records when this instance
        // was built rather than any value passed in.
        Date now = new Date();
        this.requestExecTimestamp = now.getTime();
        this.requestExecTime = CdTimeUtils.formatServerTimeForRequest(now);

        /* evaluate byte size */
        long size = (SHALLOW_SIZE_OF != -1) ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        // The estimated size is the shallow object size plus each of the eight String fields,
        // since the longs are already inside the shallow size. For example, a shallow size of 64
        // plus eight strings of 48 bytes each gives 448.
        size += CdRamUsageEstimator.sizeOf(this.locale);
        size += CdRamUsageEstimator.sizeOf(this.roleName);
        size += CdRamUsageEstimator.sizeOf(this.schemaName);
        size += CdRamUsageEstimator.sizeOf(this.schemaId);
        size += CdRamUsageEstimator.sizeOf(this.schemaRefreshTime);
        size += CdRamUsageEstimator.sizeOf(this.schemaPermsId);
        size += CdRamUsageEstimator.sizeOf(this.mdxHash);
        size += CdRamUsageEstimator.sizeOf(this.requestExecTime);
        this.sizeOf = size;
    }

    /* ---------------------------------------------------------------------------------------------------------------------------------
     * public methods
     * --------------------------------------------------------------------------------------------------------------------------------- */
    public long sizeOf()
    {
        // Returns the value computed once in the constructor; it cannot go stale because every
        // field is final.
        return this.sizeOf;
    }

    public String schemaInfo()
    {
        // Formats the name followed by the id in parentheses, so "Sales" and "s1" give
        // "Sales(s1)".
        return this.schemaName + "(" + this.schemaId + ")";
    }

    public String schemaRefresh()
    {
        // Uses the same pattern for the refresh time, so formatted text T with timestamp 1000
        // gives "T(1000)".
        return this.schemaRefreshTime + "(" + this.schemaRefreshTimestamp + ")";
    }

    /* ---------------------------------------------------------------------------------------------------------------------------------
     * log results
     * --------------------------------------------------------------------------------------------------------------------------------- */
    public void log(Logger logger, String pre, OlapResStatementDataSet result)
    {
        // result must not be null. Its logInfo is called once to print the result's own details,
        // and again to append its returned text to the single-line debug entry on the MDX
        // evaluation logger.
        logger.info(pre + " ------------------------------------------------------------------------------------ ");

        logger.info(pre + "              locale: " + this.locale);
        logger.info(pre + "           role name: " + this.roleName);
        logger.info(pre + "         schema name: " + schemaInfo());
        logger.info(pre + " schema refresh time: " + this.schemaRefreshTime + " (" + this.schemaRefreshTimestamp + ")");
        logger.info(pre + "        schema perms: " + this.schemaPermsId);
        logger.info(pre + "            mdx hash: " + this.mdxHash);

        result.logInfo();

        OlapLoggers.MDX_EVALUATION_INFO.debug(
                "MDX request:" + this.requestId + " locale:" + this.locale + " role:" + this.roleName + " schema:" + this.schemaName + " schemaId:" + this.schemaId
                        + " schemaRefreshTime:" + this.schemaRefreshTime + " schemaPerms:" + this.schemaPermsId + " mdxHash:" + this.mdxHash + result.logInfo());
    }

    /* ---------------------------------------------------------------------------------------------------------------------------------
     * log comparison with current information
     * --------------------------------------------------------------------------------------------------------------------------------- */
    public void log(Logger logger, String pre, @Nullable OlapResultStoreInformation info)
    {
        // A null comparison target logs nothing.
        if (info == null)
        {
            return;
        }

        logger.info(pre + " ------------------------------------------------------------------------------------ ");

        // Each line shows this instance first and the other one after "vs", so differing fields
        // stand out line by line.
        logger.info(pre + "              locale: " + this.locale + " vs " + info.locale);
        logger.info(pre + "           role name: " + this.roleName + " vs " + info.roleName);
        logger.info(pre + "         schema name: " + schemaInfo() + " vs " + info.schemaInfo());
        logger.info(pre + " schema refresh time: " + schemaRefresh() + " vs " + info.schemaRefresh());
        logger.info(pre + "        schema perms: " + this.schemaPermsId + " vs " + info.schemaPermsId);
        logger.info(pre + "            mdx hash: " + this.mdxHash + " vs " + info.mdxHash);
    }

    /* ---------------------------------------------------------------------------------------------------------------------------------
     * consistency check
     * --------------------------------------------------------------------------------------------------------------------------------- */
    public void assertConsistency(Logger logger, String pre, @Nullable OlapResultStoreInformation info)
    {
        // There is nothing to check when no stored information is given.
        if (info == null)
        {
            return;
        }

        // Fields are compared in a fixed order, and the else-if chain reports only the first
        // mismatch. A null field on this instance throws NullPointerException from equals, while a
        // null on info simply counts as a mismatch. Request id and execution time are not
        // compared.
        if (!this.locale.equals(info.locale))
        {
            assertOnError(logger, pre, "locale", this.locale, info.locale);
        }
        else if (!this.roleName.equals(info.roleName))
        {
            assertOnError(logger, pre, "roleName", this.roleName, info.roleName);
        }
        else if (!this.schemaName.equals(info.schemaName))
        {
            assertOnError(logger, pre, "schemaName", this.schemaName, info.schemaName);
        }
        else if (!this.schemaId.equals(info.schemaId))
        {
            assertOnError(logger, pre, "schemaId", this.schemaId, info.schemaId);
        }
        else if (this.schemaRefreshTimestamp != info.schemaRefreshTimestamp)
        {
            assertOnError(logger, pre, "schemaRefreshTimestamp", this.schemaRefreshTimestamp, info.schemaRefreshTimestamp);
        }
        else if (!this.schemaPermsId.equals(info.schemaPermsId))
        {
            assertOnError(logger, pre, "schemaPermsId", this.schemaPermsId, info.schemaPermsId);
        }
        else if (!this.mdxHash.equals(info.mdxHash))
        {
            assertOnError(logger, pre, "mdxHash", this.mdxHash, info.mdxHash);
        }
    }

    private void assertOnError(Logger logger, String pre, String name, Object actual, Object expected)
    {
        // This instance is reported as actual and info as expected, for example "pre cache
        // consistency error for [locale] [actual:en] [expected:fr]".
        String msg = pre + " cache consistency error for [" + name + "] [actual:" + actual + "] [expected:" + expected + "]";

        logger.error(msg);

        // The error is always logged, but the RuntimeException is thrown only when the
        // test-utility flag is set; otherwise processing continues after a mismatch.
        if (CdTestUtils.MDX_RESULT_CACHE_ASSERT_CONSISTENCY_ON_ERROR)
        {
            throw new RuntimeException(msg);
        }
    }

    /* ---------------------------------------------------------------------------------------------------------------------------------
     * query properties / response headers
     * --------------------------------------------------------------------------------------------------------------------------------- */
    public List<CdStrPair> createQueryProperties(@Nullable List<CdStrPair> properties)
    {
        // A null argument yields a new list. Otherwise the caller's list is appended to and
        // returned, so its existing entries stay ahead of the eleven added here.
        if (properties == null)
        {
            properties = new ArrayList<>();
        }

        // Numeric values are converted with String.valueOf, and string fields are added as they
        // are.
        properties.add(new CdStrPair("cache_requestId", String.valueOf(this.requestId)));
        properties.add(new CdStrPair("cache_requestExecTimestamp", String.valueOf(this.requestExecTimestamp)));
        properties.add(new CdStrPair("cache_requestExecTime", this.requestExecTime));

        properties.add(new CdStrPair("cache_locale", this.locale));
        properties.add(new CdStrPair("cache_roleName", this.roleName));
        properties.add(new CdStrPair("cache_schemaName", this.schemaName));
        properties.add(new CdStrPair("cache_schemaId", this.schemaId));
        properties.add(new CdStrPair("cache_schemaRefreshTimestamp", String.valueOf(this.schemaRefreshTimestamp)));
        properties.add(new CdStrPair("cache_schemaRefreshTime", this.schemaRefreshTime));
        properties.add(new CdStrPair("cache_schemaPerms", this.schemaPermsId));
        properties.add(new CdStrPair("cache_mdxHash", this.mdxHash));

        return properties;
    }

    public void setResponseHeaders(HttpServletResponse response)
    {
        // Unlike the query properties, the headers leave out the request id and execution time and
        // carry only the formatted refresh time.
        response.setHeader("ic3-exec-from-cache", "true");
        response.setHeader("ic3-exec-locale", this.locale);
        response.setHeader("ic3-exec-roleName", this.roleName);
        response.setHeader("ic3-exec-schemaName", this.schemaName);
        response.setHeader("ic3-exec-schemaId", this.schemaId);
        response.setHeader("ic3-exec-schemaRefreshTime", this.schemaRefreshTime);
        response.setHeader("ic3-exec-schemaPerms", this.schemaPermsId);
        response.setHeader("ic3-exec-mdxHash", this.mdxHash);
    }
}
