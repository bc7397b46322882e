package rallemex.dorvefen.builder.googleapi.analytics.datasource;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderUxModel;

/**
 * Wizard step model holding the website the user types; its value becomes the credential
 * sub-scope.
 */
public class OlapBuilderGAWebsiteUxModel implements OlapBuilderUxModel {

    /**
     * The property name must match the field name below.
     */
    public static final CdProperty WEBSITE = new CdReadWriteProperty(OlapBuilderGAWebsiteUxModel.class, "website");

    private String website;

    public String getWebsite() {
        return website;
    }
}
