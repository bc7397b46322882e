package rallemex.dorvefen.authorization.definition.schema;

import rallemex.dorvefen.authorization.definition.common.OlapRoleAccessDefinition;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.dorvefen.authorization.validation.common.OlapRoleAbstractDefinitionValidator;
import rallemex.dorvefen.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.dorvefen.authorizationx.definition.schemas.IOlapRoleSchemasDefinition;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The schemas permissions of a role as an access to a list of schemas.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "schemas")
public class OlapRoleSchemasDefinition implements IOlapRoleSchemasDefinition<OlapRoleSchemasDefinition> {

    @XmlAttribute(name = "access", required = true)
    private OlapRoleAccessDefinition access;

    @XmlElement(name = "entities", required = true)
    private OlapRoleSchemaEntityListDefinition schemas;

    public OlapRoleSchemasDefinition() {
    }

    public OlapRoleSchemasDefinition(OlapRoleAccessDefinition access, OlapRoleSchemaEntityListDefinition schemas) {
        this.access = access;
        this.schemas = schemas;
    }

    public OlapRoleAccessDefinition getAccess() {
        return access;
    }

    public OlapRoleSchemaEntityListDefinition getSchemas() {
        return schemas;
    }

    @Override
    public String getDefinition() {
        // For example "READ SELECTION [sales]". A missing part prints as "null".
        return access + " " + schemas;
    }

    @Override
    public boolean hasValidatedDefinition() {
        // Both are required in the XML, but a file may still leave them out.
        return access != null && schemas != null;
    }

    @Override
    public OlapRoleSchemasDefinition getValidatedDefinition() {
        // The list form needs no parsing, so this definition is already the validated form.
        return this;
    }

    @Override
    public boolean isSchemaAuthorized(String schemaName) {
        // NONE denies every schema. A definition with a missing part authorizes nothing instead of
        // throwing.
        return access != null && access.isRead() && schemas != null && schemas.contains(schemaName);
    }

    @Override
    public OlapValidator<OlapRoleDefinitionValidationContext, OlapRoleDefinition, IOlapRoleSchemasDefinition<OlapRoleSchemasDefinition>> getValidator() {
        return new OlapRoleAbstractDefinitionValidator<>() {
            @Override
            protected void doValidate(OlapRoleDefinitionValidationContext context, OlapRoleDefinition owner, IOlapRoleSchemasDefinition<OlapRoleSchemasDefinition> me) {
                // Both checks run, so one validation can report both missing fields.
                if (access == null) {
                    context.addError(OlapRoleDefinitionErrorCode.FIELD_IS_NULL, "schemas.access");
                }
                // A null list type is reported as missing entities, because contains would throw
                // on it.
                if (schemas == null || schemas.getType() == null) {
                    context.addError(OlapRoleDefinitionErrorCode.FIELD_IS_NULL, "schemas.entities");
                }
            }
        };
    }

    @Override
    public String getContextVisualId() {
        // A fixed label, since a role has only one schemas part.
        return "Schemas";
    }
}
