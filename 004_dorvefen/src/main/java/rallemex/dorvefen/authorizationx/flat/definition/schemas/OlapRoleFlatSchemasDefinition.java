package rallemex.dorvefen.authorizationx.flat.definition.schemas;

import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.dorvefen.authorizationx.definition.schemas.IOlapRoleSchemasDefinition;
import rallemex.dorvefen.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlValue;

import org.jetbrains.annotations.Nullable;

/**
 * The schemas permissions of a role as a flat authorization text (e.g. "+schema Sales" lines).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "flatSchemas")
public class OlapRoleFlatSchemasDefinition implements IOlapRoleSchemasDefinition<OlapRoleFlatSchemasProfile> {

  /**
   * Bound as the element's text content; starts as "" so a freshly built definition is empty
   * rather than null.
   */
  @XmlValue
  private String definition = "";

  /**
   * Not serialized. Set once validation succeeds. Volatile so a profile set by one thread is seen
   * by readers on other threads.
   */
  @XmlTransient
  @Nullable
  private volatile OlapRoleFlatSchemasProfile validated;

  public OlapRoleFlatSchemasDefinition() {
  }

  public OlapRoleFlatSchemasDefinition(String definition) {
    this.definition = definition;
  }

  @Override
  public String getDefinition() {
    // Never returns null, so callers can test emptiness without a null check.
    return definition != null ? definition : "";
  }

  @Override
  public boolean hasValidatedDefinition() {
    return validated != null;
  }

  public void setValidatedDefinition(OlapRoleFlatSchemasProfile validated) {
    this.validated = validated;
  }

  @Override
  public OlapRoleFlatSchemasProfile getValidatedDefinition() {
    // The volatile field is read once into a local so the null check and the return see the same
    // value.
    final OlapRoleFlatSchemasProfile profile = validated;
    if (profile == null) {
      throw new IllegalStateException("internal error: flat schemas definition not validated");
    }
    return profile;
  }

  @Override
  public boolean isSchemaAuthorized(String schemaName) {
    // Valid only after validation; otherwise getValidatedDefinition throws.
    return getValidatedDefinition().isSchemaAuthorized(schemaName);
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public OlapValidator<OlapRoleDefinitionValidationContext, OlapRoleDefinition, IOlapRoleSchemasDefinition<OlapRoleFlatSchemasProfile>> getValidator() {
    // The raw cast bridges the validator's own type parameters to the interface's generic
    // signature.
    return (OlapValidator) new OlapRoleFlatSchemasDefinitionValidator();
  }

  @Override
  public String getContextVisualId() {
    return "Schemas";
  }
}
