/*
 * Runs the base fact checks on many-to-many facts, then rejects any that are set to deploy as a
 * cube as no longer supported. For such facts with a cube name, it also reports every schema cube
 * whose name matches that name case-insensitively.
 */
package rallemex.dorvefen.builder.model.validation;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderManyToManyFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class OlapBuilderManyToManyValidator
        extends OlapBuilderBaseFactValidator<IOlapBuilderSchemaDef, IOlapBuilderManyToManyFactsDef> {

    @Override
    protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef,
                              IOlapBuilderManyToManyFactsDef manyToManyFactsDef) {
        super.doValidate(context, schemaDef, manyToManyFactsDef);

        if (manyToManyFactsDef.deployAsCube()) {
            context.addError(OlapBuilderErrorCode.UNEXPECTED_ERROR,
                    "Deploy as cube is not longer supported, please migrate the m2m cube and the measures to a standard one");
        }

        // The set drops exact duplicates only, so "Sales" and "SALES" both stay and each can raise
        // its own error.
        Set<String> cubeNames = new HashSet<>();
        for (IOlapBuilderCubeDef cubeDef : schemaDef.getCubes())
            cubeNames.add(cubeDef.getName());

        // This branch needs deployAsCube to be true, so the unsupported error above is always
        // added alongside any name clash.
        if (StringUtils.isNotEmpty(manyToManyFactsDef.getCubeName()) && manyToManyFactsDef.deployAsCube()) {
            for (String cubeName : cubeNames) {
                if (OlapCaseInsensitiveName.equals(cubeName, manyToManyFactsDef.getCubeName())) {
                    context.addError(OlapBuilderErrorCode.MANY_TO_MANY_CUBE_NAME_OVERWRITING_CUBE,
                            getLogName(manyToManyFactsDef), manyToManyFactsDef.getCubeName());
                }
            }
        }
    }

    @Override
    protected String getLogName(IOlapBuilderManyToManyFactsDef facts) {
        // Used in error messages, for example "Many-to-Many 'Orders'".
        return "Many-to-Many '" + facts.getName() + "'";
    }
}
