package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaDiscoverDataSources;

import org.jetbrains.annotations.Nullable;

/**
 * An immutable row: all seven fields are final and set once. None is checked, so any getter may
 * return null.
 */
public class XmlaDiscoverDataSourcesBean implements IXmlaDiscoverDataSources {
    private final String dataSourceName;
    private final String dataSourceDescription;
    private final String url;
    private final String dataSourceInfo;
    private final String providerName;
    private final String providerType;
    private final String authenticationMode;

    /**
     * All seven parameters are Strings, so swapping two of them still compiles. Keep the order the
     * same as the field order.
     */
    public XmlaDiscoverDataSourcesBean(String dataSourceName,
                                       String dataSourceDescription,
                                       String url,
                                       String dataSourceInfo,
                                       String providerName,
                                       String providerType,
                                       String authenticationMode) {
        this.dataSourceName = dataSourceName;
        this.dataSourceDescription = dataSourceDescription;
        this.url = url;
        this.dataSourceInfo = dataSourceInfo;
        this.providerName = providerName;
        this.providerType = providerType;
        this.authenticationMode = authenticationMode;
    }

    @Override
    @Nullable
    public String getDataSourceName() {
        return dataSourceName;
    }

    @Override
    @Nullable
    public String getDataSourceDescription() {
        return dataSourceDescription;
    }

    @Override
    @Nullable
    public String getUrl() {
        return url;
    }

    @Override
    @Nullable
    public String getDataSourceInfo() {
        return dataSourceInfo;
    }

    @Override
    @Nullable
    public String getProviderName() {
        return providerName;
    }

    @Override
    @Nullable
    public String getProviderType() {
        return providerType;
    }

    @Override
    @Nullable
    public String getAuthenticationMode() {
        return authenticationMode;
    }
}
