/*
 * Permission entry for the report dashboard application, made of four named features whose enabled
 * flags decide, through isRead and isReadWrite, what dashboard access a role has. create builds a
 * new entry of this type from a feature list, as fromName in the applications definition does.
 */
package rallemex.dorvefen.authorization.definition.application;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "reportDashboard")
public class OlapRoleReportDashboardApplicationDefinition extends OlapRoleApplicationDefinition {

    public static final String APP_NAME = "app.reportDashboard";

    /**
     * Each feature has a short key and a full identifier prefixed with APP_NAME; for example,
     * FEATURE_READER is "app.reportDashboard.reader".
     */
    public static final String READER_JS = "reader";
    public static final String FEATURE_READER = APP_NAME + ".reader";

    public static final String READER_SAVE_JS = "readerSave";
    public static final String FEATURE_READER_SAVE = APP_NAME + ".readerSave";

    public static final String EDITOR_READER_JS = "editorReader";
    public static final String FEATURE_EDITOR_READER = APP_NAME + ".editorReader";


    public static final String EDITOR_JS = "editor";
    public static final String FEATURE_EDITOR = APP_NAME + ".editor";


    public OlapRoleReportDashboardApplicationDefinition() {
        super();
    }

    public OlapRoleReportDashboardApplicationDefinition(List<OlapRoleApplicationFeatureDefinition> features) {
        super(features);
    }

    @Override
    public boolean isSingleSelectionFeature() {
        return true;
    }

    @Override
    public String getName() {
        return APP_NAME;
    }


    /**
     * Reader, reader-save and editor-reader always start disabled, and only the editor follows
     * enabled. So createAllFeatures(true) yields features for which isReadWrite is true and isRead
     * is false.
     */
    @Override
    protected List<OlapRoleApplicationFeatureDefinition> createAllFeatures(boolean enabled) {
        List<OlapRoleApplicationFeatureDefinition> myFeatures = new ArrayList<>();

        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_READER, false));
        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_READER_SAVE, false));
        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_EDITOR_READER, false));
        myFeatures.add(new OlapRoleApplicationFeatureDefinition(FEATURE_EDITOR, enabled));

        return myFeatures;
    }

    @Override
    protected OlapRoleApplicationDefinition create(List<OlapRoleApplicationFeatureDefinition> features) {
        return new OlapRoleReportDashboardApplicationDefinition(features);
    }

    @Override
    public String getGroupLocalizationTag() {
        return "app.web.reporting";
    }


    /**
     * True when editor or readerSave is enabled; a feature for which getFeature returns null
     * counts as disabled.
     */
    public boolean isReadWrite(){
       OlapRoleApplicationFeatureDefinition editor =  getFeature (FEATURE_EDITOR);
        OlapRoleApplicationFeatureDefinition readerSave =  getFeature (FEATURE_READER_SAVE);
        return (editor != null && editor.isEnabled()) || (readerSave != null && readerSave.isEnabled());
    }

    /**
     * True when reader or editorReader is enabled; editor alone does not make this true.
     */
    public boolean isRead() {
        OlapRoleApplicationFeatureDefinition reader =  getFeature (FEATURE_READER);
        OlapRoleApplicationFeatureDefinition editorReader =  getFeature (FEATURE_EDITOR_READER);
        return (reader != null && reader.isEnabled()) || (editorReader != null && editorReader.isEnabled());
    }
}
