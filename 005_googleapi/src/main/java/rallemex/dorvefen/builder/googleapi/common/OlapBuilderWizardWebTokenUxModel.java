package rallemex.dorvefen.builder.googleapi.common;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderUxModel;

/**
 * Web token step model: shows the authorization URL (and its request id) and receives the token
 * the user copies back from Google.
 */
public class OlapBuilderWizardWebTokenUxModel implements OlapBuilderUxModel {

    /**
     * The url is only shown; the token is the field the user fills in.
     */
    public static final CdProperty URL = new CdReadProperty(OlapBuilderWizardWebTokenUxModel.class, "url");
    public static final CdProperty TOKEN = new CdReadWriteProperty(OlapBuilderWizardWebTokenUxModel.class, "token");

    private String url;
    /**
     * Request id of the authorization URL.
     */
    private String uid;
    private String token;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }
}
