package rallemex.dorvefen.configuration.component;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

/**
 * The backup of the schemas: whether it is active, how many backups and partition versions are
 * kept (-1: no limit, 0: none), how many days they are kept (-1: no limit), the compression of the
 * backup files, and an optional schedule (cron expression) and directory.
 */
@XmlRootElement(name = "backupConfiguration")
public class OlapEngineBackupConfiguration {

    @XmlAttribute(name = "active")
    private boolean active;

    /**
     * Counts are kept as strings so validate can report the raw value; the parsed counts below are
     * set only by validate.
     */
    @XmlAttribute(name = "backupHistory")
    private String backupHistory = "-1";

    @XmlAttribute(name = "partitionHistory")
    private String partitionHistory = "-1";

    @XmlAttribute(name = "keepDays")
    private String keepDays = "-1";

    @XmlAttribute(name = "compression")
    private String compression = "NONE";

    @XmlAttribute(name = "schedule")
    @Nullable
    private String schedule;

    @XmlAttribute(name = "directory")
    @Nullable
    private String directory;

    /**
     * Stays -1 (no limit) until validate runs, whatever the attribute says.
     */
    @XmlTransient
    private int backupHistoryCount = -1;

    @XmlTransient
    private int partitionHistoryCount = -1;

    @XmlTransient
    private int keepDayCount = -1;

    public OlapEngineBackupConfiguration() {
    }

    public OlapEngineBackupConfiguration(boolean active, String backupHistory, String partitionHistory, String keepDays,
                                         String compression, @Nullable String schedule, @Nullable String directory) {
        this.active = active;
        this.backupHistory = backupHistory;
        this.partitionHistory = partitionHistory;
        this.keepDays = keepDays;
        this.compression = compression;
        this.schedule = schedule;
        this.directory = directory;
    }

    public void validate() throws OlapConfigurationException {
        // Must run before the counts and isServerWithBackupHistory or isWithPartitionHistory are
        // used.
        backupHistoryCount = parse("backupHistory", backupHistory);
        partitionHistoryCount = parse("partitionHistory", partitionHistory);
        keepDayCount = parse("keepDays", keepDays);
        // Only NONE and LZ4 are accepted, in any case, e.g. "lz4".
        if (!"NONE".equalsIgnoreCase(compression) && !"LZ4".equalsIgnoreCase(compression)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.PROPERTY_TYPE_ERROR, "backupConfiguration.compression", compression);
        }
    }

    private static int parse(String name, @Nullable String value) throws OlapConfigurationException {
        try {
            // A null value counts as -1, and spaces are trimmed: " 3 " gives 3, "" fails.
            final int count = Integer.parseInt(value != null ? value.trim() : "-1");
            if (count < -1) {
                // A value below -1 such as "-2" goes through the same error as a non-number such
                // as "abc".
                throw new NumberFormatException();
            }
            return count;
        } catch (NumberFormatException ex) {
            throw new OlapConfigurationException(ex, OlapConfigurationErrorCode.PROPERTY_TYPE_ERROR, "backupConfiguration." + name, value);
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Whether the previous backups of a schema are kept.
     */
    public boolean isServerWithBackupHistory() {
        // Both -1 (no limit) and positive counts keep history; only 0 turns it off.
        return active && backupHistoryCount != 0;
    }

    /**
     * Whether the previous versions of the partitions are kept.
     */
    public boolean isWithPartitionHistory() {
        return active && partitionHistoryCount != 0;
    }

    public int getBackupHistoryCount() {
        return backupHistoryCount;
    }

    public int getPartitionHistoryCount() {
        return partitionHistoryCount;
    }

    public int getKeepDayCount() {
        return keepDayCount;
    }

    public boolean isCompressed() {
        // Any value other than NONE counts as compressed; after validate that can only be LZ4.
        return !"NONE".equalsIgnoreCase(compression);
    }

    @Nullable
    public String getSchedule() {
        return schedule;
    }

    @Nullable
    public String getDirectory() {
        return directory;
    }
}
