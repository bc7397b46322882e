package rallemex.dorvefen.builder.ux.meta.dataview;

/**
 * The groups the data view types are shown in.
 */
public enum UxBuilderDataViewTypeGroupId {
    /**
     * Lower-case names, kept as they stand like the data source groups.
     */
    dvTypeGroupSourceCode,
    dvTypeGroupOthers
}
