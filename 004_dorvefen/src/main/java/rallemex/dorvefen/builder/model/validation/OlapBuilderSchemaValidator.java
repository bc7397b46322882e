package rallemex.dorvefen.builder.model.validation;

import rallemex.dorvefen.builder.model.def.IOlapBuilderColorsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderLocalizationDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderValidationEnabled;

import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * Validates a whole schema definition: data sources (and their tables), views, dimensions, cubes
 * (and their facts), many-to-many facts, localization, colors and perspectives.
 */
public class OlapBuilderSchemaValidator extends OlapBuilderValidator<IOlapBuilderValidationEnabled, IOlapBuilderSchemaDef> {

    private final Logger logger;

    public OlapBuilderSchemaValidator(Logger logger) {
        this.logger = logger;
    }

    @Override
    protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderValidationEnabled parent, IOlapBuilderSchemaDef schema) {
        logger.debug("[validation] schema [" + schema.getName() + "] started");

        validateChildren(context, schema, schema.getDataSources());
        validateChildren(context, schema, schema.getViews());
        // Dimensions are validated with no parent.
        validateChildren(context, null, schema.getDimensions());

        for (IOlapBuilderCubeDef cube : schema.getCubes()) {
            // Each cube is pushed as the context of its facts' errors and popped in finally, so a
            // failure cannot leave it in place for the next cube.
            context.pushContext(cube);
            try {
                validateChildren(context, cube, cube.getFacts());
            } finally {
                context.popContext();
            }
        }
        validateChildren(context, schema, schema.getDimManyToManyDef());

        IOlapBuilderLocalizationDef localization = schema.getLocalization();
        if (localization != null) {
            // Localization and colors are optional; when present they are validated as a
            // one-element child list.
            validateChildren(context, schema, Collections.singletonList(localization));
        }
        IOlapBuilderColorsDef colors = schema.getColors();
        if (colors != null) {
            validateChildren(context, schema, Collections.singletonList(colors));
        }
        validateChildren(context, schema, schema.getPerspectives());

        logger.debug("[validation] schema [" + schema.getName() + "] done" + (context.hasErrors() ? " (with errors)" : ""));
    }
}
