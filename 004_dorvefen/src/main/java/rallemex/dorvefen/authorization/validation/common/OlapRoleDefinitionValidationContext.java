package rallemex.dorvefen.authorization.validation.common;

import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionError;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.mdx.parser.MdxParsingContext;
import rallemex.dorvefen.olap.entity.properties.member.OlapIntrinsicMemberPropertyManager;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;
import rallemex.dorvefen.olap.schema.OlapSchemaFunctionRepository;
import rallemex.dorvefen.validation.OlapValidatorContext;

/**
 * Validation context of the roles definitions.
 */
public class OlapRoleDefinitionValidationContext extends OlapValidatorContext<OlapRoleDefinitionErrorCode, OlapRoleDefinitionError, OlapRoleDefinitionErrorManager> {

    public OlapRoleDefinitionValidationContext(OlapRoleDefinitionErrorManager errorManager) {
        super(errorManager);
    }

    /**
     * A standalone context to parse the (flat) authorization texts.
     */
    public MdxParsingContext setupParsingContext() {
        // New repositories on each call, so every parsing context stands alone and is tied to no
        // schema.
        final OlapFunctionRepository functionRepository = new OlapFunctionRepository(true);
        final OlapSchemaFunctionRepository schemaFunctionRepository = new OlapSchemaFunctionRepository(functionRepository);
        // Built with default properties, not the engine configuration.
        return new MdxParsingContext(new OlapProperties(), functionRepository, schemaFunctionRepository.createSnapshot(),
                new OlapIntrinsicMemberPropertyManager(true), true, false);
    }
}
