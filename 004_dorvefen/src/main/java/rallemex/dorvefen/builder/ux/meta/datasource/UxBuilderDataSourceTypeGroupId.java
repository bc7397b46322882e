package rallemex.dorvefen.builder.ux.meta.datasource;

/**
 * The groups the data source types are shown in.
 */
public enum UxBuilderDataSourceTypeGroupId {
    /**
     * Lower-case names, kept as they stand: renaming one changes its name().
     */
    dsTypeGroupFile,
    dsTypeGroupSql,
    dsTypeGroupNoSql,
    dsTypeGroupGoogle,
    dsTypeGroupOthers
}
