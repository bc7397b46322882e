package rallemex.dorvefen.authorization.definition.role;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.authorization.definition.application.OlapRoleApplicationsDefinition;
import rallemex.dorvefen.authorization.definition.application.OlapRoleDefinitionHelper;
import rallemex.dorvefen.authorization.definition.common.IOlapRoleNamedDefinition;
import rallemex.dorvefen.authorization.definition.schema.OlapRoleSchemasDefinition;
import rallemex.dorvefen.authorization.validation.common.IOlapRoleDefinitionValidationEnabled;
import rallemex.dorvefen.authorization.validation.common.OlapRoleAbstractDefinitionValidator;
import rallemex.dorvefen.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.dorvefen.authorizationx.definition.dashboards.IOlapRoleDashboardsDefinition;
import rallemex.dorvefen.authorizationx.definition.docs.IOlapRoleDocsDefinition;
import rallemex.dorvefen.authorizationx.definition.schemas.IOlapRoleSchemasDefinition;
import rallemex.dorvefen.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsDefinitionParser;
import rallemex.dorvefen.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsProfile;
import rallemex.dorvefen.authorizationx.flat.definition.docs.OlapRoleFlatDocsDefinitionParser;
import rallemex.dorvefen.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.dorvefen.authorizationx.flat.definition.schemas.OlapRoleFlatSchemasDefinition;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

/**
 * A role: its applications permissions, its schemas permissions (a list of schemas or a flat
 * authorization text) and its dashboards and documents permissions (flat texts). A full control
 * role may do everything.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "role")
public class OlapRoleDefinition implements IOlapRoleDefinitionValidationEnabled<OlapRoleDefinitions, OlapRoleDefinition>, IOlapRoleNamedDefinition {

    /**
     * The property string must match the field name, because access goes through the field.
     */
    public static final CdProperty NAME = new CdReadWriteProperty(OlapRoleDefinition.class, "name", CdProperty.Access.FIELD);

    public static final CdProperty DESCRIPTION = new CdReadWriteProperty(OlapRoleDefinition.class, "description", CdProperty.Access.FIELD);

    public static final CdProperty FULL_CONTROL = new CdReadWriteProperty(OlapRoleDefinition.class, "fullControl", CdProperty.Access.FIELD);

    @XmlAttribute(name = "name", required = true)
    private String name;

    /**
     * This is a primitive, so a missing attribute means the role does not have full control.
     */
    @XmlAttribute(name = "fullControl")
    private boolean fullControl;

    @XmlElement(name = "description")
    @Nullable
    private String description;

    @XmlElement(name = "applications")
    @Nullable
    private OlapRoleApplicationsDefinition applicationsPermissions;

    /**
     * JAXB picks the class from the element name: either the list form or the flat text form.
     */
    @XmlElementRefs({
            @XmlElementRef(type = OlapRoleSchemasDefinition.class),
            @XmlElementRef(type = OlapRoleFlatSchemasDefinition.class)
    })
    @Nullable
    private IOlapRoleSchemasDefinition<?> schemasPermissions;

    @XmlElement(name = "dashboards")
    @Nullable
    private String dashboards;

    @XmlElement(name = "docs")
    @Nullable
    private String docs;

    /**
     * A cache of the parsed dashboards text. setDashboards clears it. Two threads may both parse
     * the same text, and the last write wins.
     */
    @XmlTransient
    @Nullable
    private volatile OlapRoleFlatDashboardsProfile validatedDashboards;

    /**
     * A cache of the parsed docs text. setDocs clears it.
     */
    @XmlTransient
    @Nullable
    private volatile OlapRoleFlatDocsProfile validatedDocs;

    public OlapRoleDefinition() {
    }

    public OlapRoleDefinition(String name, boolean fullControl) {
        this.name = name;
        this.fullControl = fullControl;
    }

    /**
     * JAXB callback: fixes the applications of the older definitions.
     */
    @SuppressWarnings("unused")
    private void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        // JAXB calls this after all fields are filled in.
        OlapRoleDefinitionHelper.onAfterUnmarshal(this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    public boolean isFullControl() {
        return fullControl;
    }

    @Nullable
    public OlapRoleApplicationsDefinition getApplicationsPermissions() {
        return applicationsPermissions;
    }

    public void setApplicationsPermissions(@Nullable OlapRoleApplicationsDefinition applicationsPermissions) {
        this.applicationsPermissions = applicationsPermissions;
    }

    @Nullable
    public IOlapRoleSchemasDefinition<?> getSchemasPermissions() {
        return schemasPermissions;
    }

    public void setSchemasPermissions(@Nullable IOlapRoleSchemasDefinition<?> schemasPermissions) {
        this.schemasPermissions = schemasPermissions;
    }

    /**
     * Throws when the role has no schemas permissions.
     */
    public IOlapRoleSchemasDefinition<?> getValidatedSchemasPermissions() {
        // Throws instead of returning null, so callers can rely on a value.
        if (schemasPermissions == null) {
            throw new IllegalStateException("internal error: missing schemas permissions for role [" + name + "]");
        }
        return schemasPermissions;
    }

    public String getSchemaPermsDefinitionForUX() {
        // A full control role shows "full-control" whatever schemas it has stored.
        if (fullControl) {
            return "full-control";
        }
        return schemasPermissions != null ? schemasPermissions.getDefinition() : "";
    }

    public String getDashboardsDefinitionForUX() {
        return dashboards != null ? dashboards : "";
    }

    public String getDocsDefinitionForUX() {
        return docs != null ? docs : "";
    }

    public void setDashboards(@Nullable String dashboards) {
        this.dashboards = dashboards;
        // Clears the cache so the next read parses the new text.
        this.validatedDashboards = null;
    }

    public void setDocs(@Nullable String docs) {
        this.docs = docs;
        // Clears the cache so the next read parses the new text.
        this.validatedDocs = null;
    }

    /**
     * The denied dashboards features (none without dashboards permissions); parsed once.
     */
    public OlapRoleFlatDashboardsProfile getValidatedDashboardsPermissions() {
        // The volatile field is read once, so a setter running at the same time cannot make this
        // return null.
        OlapRoleFlatDashboardsProfile profile = validatedDashboards;
        if (profile == null) {
            final String text = getDashboardsDefinitionForUX();
            final IOlapRoleDashboardsDefinition definition = () -> text;
            // A blank text gives an empty profile, so nothing is denied and the parser is not
            // called.
            profile = text.trim().isEmpty() ? new OlapRoleFlatDashboardsProfile() : OlapRoleFlatDashboardsDefinitionParser.parse(name, definition);
            validatedDashboards = profile;
        }
        return profile;
    }

    /**
     * The documents permissions, null when the role has none (the documents own access rights
     * apply); parsed once.
     */
    @Nullable
    public OlapRoleFlatDocsProfile getValidatedDocsPermissions() {
        // Blank docs give null every time, and that result is never cached.
        if (docs == null || docs.trim().isEmpty()) {
            return null;
        }
        OlapRoleFlatDocsProfile profile = validatedDocs;
        if (profile == null) {
            // The lambda captures this text, which is the value that was just checked.
            final String text = docs;
            final IOlapRoleDocsDefinition definition = () -> text;
            profile = OlapRoleFlatDocsDefinitionParser.parse(name, definition);
            validatedDocs = profile;
        }
        return profile;
    }

    @Override
    public OlapValidator<OlapRoleDefinitionValidationContext, OlapRoleDefinitions, OlapRoleDefinition> getValidator() {
        return new OlapRoleAbstractDefinitionValidator<>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            protected void doValidate(OlapRoleDefinitionValidationContext context, OlapRoleDefinitions parent, OlapRoleDefinition me) {
                // A role must have a name that is not blank.
                validateNotBlankField(context, NAME, me.name);
                if (me.applicationsPermissions != null) {
                    me.applicationsPermissions.getValidator().validate(context, me, me.applicationsPermissions);
                }
                // The schemas permissions of a full control role are not validated. A raw
                // validator is used because the schemas type is a wildcard.
                if (!me.fullControl && me.schemasPermissions != null) {
                    final OlapValidator validator = me.schemasPermissions.getValidator();
                    validator.validate(context, me, me.schemasPermissions);
                }
            }
        };
    }

    @Override
    public String getContextVisualId() {
        // String.valueOf gives "null" for a role that was read without a name.
        return String.valueOf(name);
    }

    @Override
    public String toString() {
        return "role [" + name + "]" + (fullControl ? " (full control)" : "");
    }
}
