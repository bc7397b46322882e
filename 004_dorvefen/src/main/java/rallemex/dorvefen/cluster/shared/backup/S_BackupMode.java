package rallemex.dorvefen.cluster.shared.backup;

public enum S_BackupMode {
    FULL_LOAD,
    INCR_LOAD,
    LOAD_PARTITIONS,
    UNLOAD_PARTITIONS,
    LOAD_MEASURE_GROUPS,
}
