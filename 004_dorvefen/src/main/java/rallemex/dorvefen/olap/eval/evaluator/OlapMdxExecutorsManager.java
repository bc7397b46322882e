package rallemex.dorvefen.olap.eval.evaluator;

import rallemex.dorvefen.configuration.component.OlapEngineMdxEvalConfiguration;
import rallemex.dorvefen.configuration.component.OlapEngineMdxEvalProfile;
import rallemex.dorvefen.olap.eval.evaluator.monitoring.OlapMdxExecutorMonitoring;
import rallemex.dorvefen.pub.tenant.OlapTenant;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The MDX executors of each evaluation profile, created on first use. The licence decides whether
 * statements may run at the same time (otherwise one at a time) and whether a statement may use
 * several threads (otherwise one thread per pool).
 */
public class OlapMdxExecutorsManager {
    private final boolean simultaneousAvailable;
    private final boolean multithreadedAvailable;
    private final OlapEngineMdxEvalProfile defaultProfile;
    private final OlapMdxExecutorMonitoring monitoring;
    /**
     * Keyed by profile name. This is a plain HashMap, so every access goes through the
     * synchronized methods.
     */
    private final Map<String, OlapMdxExecutors> executors = new HashMap<>();

    public OlapMdxExecutorsManager(boolean simultaneousAvailable, boolean multithreadedAvailable, @Nullable OlapEngineMdxEvalConfiguration configuration) {
        this.simultaneousAvailable = simultaneousAvailable;
        this.multithreadedAvailable = multithreadedAvailable;
        // Without configuration, a default profile is used.
        this.defaultProfile = configuration != null ? configuration.getDefaultProfile() : new OlapEngineMdxEvalProfile();
        this.monitoring = OlapMdxExecutorMonitoring.create(configuration != null ? configuration.getMonitoringMode() : null);
    }

    public OlapMdxExecutorMonitoring getMonitoring() {
        return monitoring;
    }

    /**
     * The executors of the default profile (the profile selectors apply to users, roles or tenant
     * names of principals, not known here).
     */
    public synchronized OlapMdxExecutors getExecutors(@Nullable OlapTenant tenant) {
        // The tenant is not used; every caller gets the default profile's executors.
        OlapEngineMdxEvalProfile profile = defaultProfile;
        OlapMdxExecutors profileExecutors = executors.get(profile.getName());
        if (profileExecutors == null) {
            // Without the multithreading licence each pool gets one thread. Otherwise a configured
            // count of 0 or less is raised to 1.
            int cellThreads = multithreadedAvailable ? Math.max(1, profile.getCellThreadCount()) : 1;
            int extraThreads = multithreadedAvailable ? Math.max(1, profile.getExtraThreadCount()) : 1;
            // Without the simultaneous licence the limit is 1 statement. Otherwise a count of 0 or
            // less becomes null, meaning no limit.
            Integer activeRequests = !simultaneousAvailable ? Integer.valueOf(1)
                    : profile.getActiveMdxRequestCount() > 0 ? Integer.valueOf(profile.getActiveMdxRequestCount()) : null;
            profileExecutors = new OlapMdxExecutors(profile, cellThreads, extraThreads, activeRequests, monitoring);
            executors.put(profile.getName(), profileExecutors);
        }
        return profileExecutors;
    }

    public synchronized void shutdown() {
        for (OlapMdxExecutors profileExecutors : executors.values()) {
            profileExecutors.shutdown();
        }
        // Cleared so a later getExecutors() builds new executors rather than returning shut-down
        // ones.
        executors.clear();
    }
}
