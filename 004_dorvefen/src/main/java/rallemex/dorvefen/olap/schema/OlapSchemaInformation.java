/*
 * Holds per-schema load metadata: identity fixed at construction (group, name, factory file and
 * factory, incremental flag, offline snapshot name) plus volatile state updated as a load, backup
 * or restore progresses. The start time is set when the object is created, and onSchemaLoaded
 * stamps the end time and derives refreshTimeEnd_ from the offline snapshot timestamp when one is
 * set. Because of this, setOfflineSnapshotTimestamp must be called before onSchemaLoaded to take
 * effect. The *_UTC methods format dates as "yyyy-MM-dd HH:mm:ss" in UTC and return an empty
 * string when the date is null.
 */
package rallemex.dorvefen.olap.schema;

import rallemex.dorvefen.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.dorvefen.cluster.shared.backup.S_BackupHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jetbrains.annotations.Nullable;

public class OlapSchemaInformation {
    @Nullable
    private final String group;
    private final String name;

    private final File factoryFile;
    private final IOlapBuilderSchemaDefFactory factory;

    private final boolean incremental;

    @Nullable
    private final String offlineSnapshot;
    /**
     * Volatile so values written by one thread are visible to others without locking; each field
     * is written on its own, so a reader may see a mix of old and new values across fields.
     */
    @Nullable
    private volatile Date offlineSnapshotTimestamp;

    @Nullable
    private volatile String writtenOfflineSnapshot;

    @Nullable
    private volatile String backupStatus;
    @Nullable
    private volatile String backupError;

    private volatile String requestUuid;
    /**
     * Defaults to the moment of construction; getLoadTime measures from here unless
     * onSchemaLoaded(that) replaces it with another instance's start.
     */
    private volatile Date refreshTimeStart = new Date();
    private volatile Date refreshTimeEnd;
    /**
     * Effective end time: the offline snapshot timestamp if one was set before onSchemaLoaded,
     * otherwise the same value as refreshTimeEnd.
     */
    private volatile Date refreshTimeEnd_;

    private volatile Date lastDataUpdatedTime;

    private volatile boolean deActivatedOnError;

    @Nullable
    private volatile File mmapDirectory;
    @Nullable
    private volatile String mmapDirectoryForStats;

    @Nullable
    private volatile String restoredBackupTimestamp;
    @Nullable
    private volatile Date restoredBackupTimestampD;

    public OlapSchemaInformation(String requestUuid, @Nullable String group, String name,
            File factoryFile, IOlapBuilderSchemaDefFactory factory, boolean incremental,
            @Nullable String offlineSnapshot
    ) {
        this.requestUuid = requestUuid;
        this.group = group;
        this.name = name;

        this.factoryFile = factoryFile;
        this.factory = factory;

        this.incremental = incremental;

        this.offlineSnapshot = offlineSnapshot;
    }

    public String getRequestUuid() {
        return requestUuid;
    }

    public Date getLastDataUpdatedTime() {
        return lastDataUpdatedTime;
    }

    public void setLastDataUpdatedTime(Date lastUpdateTime) {
        this.lastDataUpdatedTime = lastUpdateTime;
    }

    /**
     * Returns epoch millis, or -1 when no update time is set, so callers get a primitive sentinel
     * instead of null.
     */
    public long getLastDataUpdatedTimeX() {
        final Date timestamp = lastDataUpdatedTime;
        return (timestamp != null)
        ? timestamp.getTime()
        : - 1L;
    }

    public Date getRefreshTimeStart() {
        return refreshTimeStart;
    }

    public String getRefreshTimeStart_UTC() {
        return getRefreshTimeStart_UTC(refreshTimeStart);
    }

    /**
     * Static so any start date can be formatted the same way; a new SimpleDateFormat is built per
     * call because instances of that class are not thread-safe. Example: a Date at epoch millis 0
     * gives "1970-01-01 00:00:00".
     */
    public static String getRefreshTimeStart_UTC(Date refreshTimeStart) {
        if (refreshTimeStart == null) {
            return "";
        }

        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(refreshTimeStart);
    }

    @Nullable
    public Date getRefreshTimeEnd_() {
        return refreshTimeEnd_;
    }

    @Nullable
    public Date getRefreshTimeEnd() {
        return refreshTimeEnd;
    }

    @Nullable
    public Long getLoadTime() {
        // Null until an end time exists; for example, start at 1000 ms and end at 4500 ms gives
        // 3500.
        return (refreshTimeEnd == null)
        ? null
        : refreshTimeEnd.getTime() - refreshTimeStart.getTime();
    }

    public String getRefreshTimeEnd_UTC() {
        if (refreshTimeEnd == null) {
            return "";
        }

        final var df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(refreshTimeEnd);
    }

    public String getDataUpdateTimeEnd_UTC() {
        if (lastDataUpdatedTime == null) {
            return "";
        }

        final var df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(lastDataUpdatedTime);
    }

    /**
     * refreshTimeEnd is assigned first so the fallback branch copies the new end time rather than
     * a stale or null one.
     */
    public void onSchemaLoaded() {
        this.refreshTimeEnd = new Date();

        if (offlineSnapshotTimestamp != null) {
            this.refreshTimeEnd_ = offlineSnapshotTimestamp;
        }
        else {
            this.refreshTimeEnd_ = refreshTimeEnd;
        }
    }

    /**
     * Copies only the request id and the start and end times; refreshTimeEnd_, the offline
     * snapshot timestamp and the backup and mmap fields keep their own values.
     */
    public void onSchemaLoaded(OlapSchemaInformation that) {
        this.requestUuid = that.requestUuid;

        this.refreshTimeStart = that.refreshTimeStart;
        this.refreshTimeEnd = that.refreshTimeEnd;
    }

    @Nullable
    public String getOfflineSnapshot() {
        return offlineSnapshot;
    }

    @Nullable
    public Date getOfflineSnapshotTimestamp() {
        return offlineSnapshotTimestamp;
    }

    /**
     * Takes epoch millis and wraps them in a new Date, which refreshTimeEnd_ then picks up at the
     * next onSchemaLoaded.
     */
    public void setOfflineSnapshotTimestamp(long timestamp) {
        this.offlineSnapshotTimestamp = new Date(timestamp);
    }

    @Nullable
    public String getWrittenOfflineSnapshot() {
        return writtenOfflineSnapshot;
    }

    public void setWrittenOfflineSnapshot(@Nullable String writtenOfflineSnapshot) {
        this.writtenOfflineSnapshot = writtenOfflineSnapshot;
    }

    @Nullable
    public String getBackupStatus() {
        return backupStatus;
    }

    public void setBackupStatus(@Nullable String backupStatus) {
        this.backupStatus = backupStatus;
    }

    @Nullable
    public String getBackupError() {
        return backupError;
    }

    public void setBackupError(@Nullable String backupError) {
        this.backupError = backupError;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getGroup() {
        return group;
    }

    public File getFactoryFile() {
        return factoryFile;
    }

    public IOlapBuilderSchemaDefFactory getFactory() {
        return factory;
    }

    public boolean isIncremental() {
        return incremental;
    }

    public boolean isIncrLoadDeActivatedOnError() {
        return deActivatedOnError;
    }

    /**
     * The flag is only ever set to true; no method in this class clears it.
     */
    public void deActivateIncrLoadOnError() {
        this.deActivatedOnError = true;
    }

    @Nullable
    public File getMmapDirectory() {
        return mmapDirectory;
    }

    @Nullable
    public String getMmapDirectoryForStats() {
        return mmapDirectoryForStats;
    }

    /**
     * Both values are set in one call so the directory and its stats label are updated together.
     */
    public void setMmapDirectory(@Nullable File mmapDirectory, @Nullable String mmapDirectoryForStats) {
        this.mmapDirectory = mmapDirectory;
        this.mmapDirectoryForStats = mmapDirectoryForStats;
    }

    /**
     * Keeps the raw backup timestamp string alongside the Date that S_BackupHelper.getTimestamp
     * derives from it.
     */
    public void setRestoreTimestamp(String backupTimestamp) {
        this.restoredBackupTimestamp = backupTimestamp;
        this.restoredBackupTimestampD = S_BackupHelper.getTimestamp(backupTimestamp);
    }

    @Nullable
    public String getRestoredBackupTimestamp() {
        return restoredBackupTimestamp;
    }

    @Nullable
    public Date getRestoredBackupTimestampD() {
        return restoredBackupTimestampD;
    }

    @Override
    public String toString() {
        return name;
    }
}
