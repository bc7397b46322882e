/*
 * Checks one measure of a facts definition. It first checks name validity and that the aggregation
 * type, column, key and value type are present. It then checks how the aggregation type combines
 * with empty-to-zero, the rollup hierarchy and array columns. Finally it parses and compiles the
 * optional cell-properties MDX. Each failed check adds an error and validation continues, so one
 * measure can yield several errors.
 */
package rallemex.dorvefen.builder.model.validation;

import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.mdx.scanner.CdMdxNameValidator;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderMeasure;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.mdx.parser.MdxParser;
import rallemex.dorvefen.mdx.parser.MdxParserIdentifierHelper;
import rallemex.dorvefen.mdx.parser.MdxParsingContext;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectCalcMemberProperties;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.compiler.ast.select.MdxCreateXyzExpressionPropertiesCompilerHelper;
import rallemex.dorvefen.olap.compiler.exception.OlapCompilationException;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperties;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class OlapBuilderMeasureValidator extends OlapBuilderValidator<IOlapBuilderBaseFactsDef, IOlapBuilderMeasureDef> {

    @Override
    protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderBaseFactsDef facts, IOlapBuilderMeasureDef measure) {
        if (!CdMdxNameValidator.isValidMeasureName(measure.getName())) {
            // The name is passed through getNullableString because it may itself be null here.
            context.addError(OlapBuilderErrorCode.MEASURE_NAME_INVALID, getNullableString(measure.getName()));
        }

        OlapAggregationType aggregationType = measure.getAggregationType();
        if (aggregationType == null) {
            context.addError(OlapBuilderErrorCode.MEASURE_AGGREGATION_TYPE_MANDATORY,
                    getNullableString(measure.getName()));
        }
        // Runs for every measure but only checks that a non-empty rollup hierarchy parses; whether
        // one is required is decided further down.
        validateRollupHierarchy(context, measure);

        if (measure.getColumn() == null) {
            context.addError(OlapBuilderErrorCode.MEASURE_MISSING_COLUMN,
                    getNullableString(measure.getName()));
        }

        if (measure.getKey() == null) {
            context.addError(OlapBuilderErrorCode.MEASURE_KEY_MANDATORY,
                    getNullableString(measure.getName()));
        }

        if (measure.getInputValueType() == null) {
            context.addError(OlapBuilderErrorCode.MEASURE_VALUE_TYPE_MANDATORY,
                    getNullableString(measure.getName()));
        }

        // The null test keeps a missing aggregation type, already reported above, from causing a
        // NullPointerException in the later checks.
        if (aggregationType != null && measure.emptyIsZero() && !aggregationType.supportsEmptyToZero()) {
            context.addError(OlapBuilderErrorCode.MEASURE_EMPTY_TO_ZERO_NOT_SUPPORTED,
                    aggregationType.getFriendlyName(), getNullableString(measure.getName()));
        }

        if (aggregationType != null && aggregationType.isRollupHierarchyRequired()) {
            // An aggregation type that requires a rollup needs either an explicit rollup hierarchy
            // or a default time dimension in the schema. An empty rollup with no default time
            // dimension adds this error, whereas an empty rollup with one is accepted.
            if (CdStringUtils.isEmpty(measure.getRollupHierarchy()) && !hasDefaultTimeDimension(context.getSchemaDef())) {
                context.addError(OlapBuilderErrorCode.MEASURE_ROLLUP_HIERARCHY_DEFAULT_TIME_HIERARCHY_MISSING,
                        measure.getName(), aggregationType.getFriendlyName());
            }
        }

        // An array column must be supported by both the fact data type and the aggregation type.
        // These are two independent checks, so both errors can be added for one measure.
        if (measure.getColumn() != null && measure.getColumn().isArray() && !measure.getFactDataType().supportsArrayFactColumn()) {
            context.addError(
                    OlapBuilderErrorCode.MEASURE_DATA_TYPE_NOT_SUPPORT_ARRAY_TYPE,
                    measure.getInputValueType());
        }

        if (measure.getColumn() != null && measure.getColumn().isArray() && aggregationType != null && !aggregationType.supportsArrayFactColumn()) {
            context.addError(
                    OlapBuilderErrorCode.MEASURE_AGGREGATION_TYPE_NOT_SUPPORT_ARRAY_TYPE,
                    aggregationType.getFriendlyName());
        }

        doValidateCellProperties(context, measure);
    }

    private void doValidateCellProperties(OlapBuilderValidationContext context, IOlapBuilderMeasureDef measureDef) {
        String cellProperties = measureDef.getCellProperties();
        if (StringUtils.isBlank(cellProperties))
            return;

        try {
            String mdx = cellProperties;
            // A fresh random value is passed as the hash argument on every call.
            String mdxHash = UUID.randomUUID().toString();

            // Parsing must come first because the compiler works on the parsed properties. Both
            // contexts are taken from the validation context.
            MdxParsingContext parsingContext = context.setupParsingContext();
            MdxSelectCalcMemberProperties mdxProperties
                    = MdxParser.parseCalcMemberProperties(parsingContext, mdx, mdxHash);

            OlapCompilationContext compilationContext = context.setupCompilationContext();
            OlapCellProperties properties
                    = MdxCreateXyzExpressionPropertiesCompilerHelper.compileProperties(
                    compilationContext, measureDef.getName(), mdxProperties
            );

            // A measure's cell properties may not set an associated measure group. If one is set,
            // the error is placed at the location recorded by the compilation context.
            String amg = properties.getAssociatedMeasureGroup();
            if (CdStringUtils.isNotEmpty(amg)) {
                OlapInstrLocationRange errorLocation = compilationContext.getErrorLocation();

                context.addError(OlapBuilderMeasure.CELL_PROPERTIES, errorLocation,
                        OlapBuilderErrorCode.MEASURE_CELL_PROPERTIES_INVALID,
                        measureDef.getName(), "ASSOCIATED_MEASURE_GROUP"
                );
            }
        } catch (CdMdxException ex) {
            // Parse errors keep their own location, so the reported error points into the
            // cell-properties text.
            context.addError(OlapBuilderMeasure.CELL_PROPERTIES, ex.getError().getLocation(),
                    OlapBuilderErrorCode.MEASURE_CELL_PROPERTIES_INVALID, measureDef.getName(), ex.getError()
            );
        } catch (OlapCompilationException ex) {
            // Compilation errors are reported the same way as parse errors, against the
            // CELL_PROPERTIES field at the error's location.
            context.addError(OlapBuilderMeasure.CELL_PROPERTIES, ex.getError().getLocation(),
                    OlapBuilderErrorCode.MEASURE_CELL_PROPERTIES_INVALID, measureDef.getName(), ex.getError()
            );
        }
    }

    private void validateRollupHierarchy(OlapBuilderValidationContext context, IOlapBuilderMeasureDef measureDef) {
        String rollupHierarchy = measureDef.getRollupHierarchy();
        if (!CdStringUtils.isEmpty(rollupHierarchy)) {
            try {
                // The parsed identifier is discarded; only whether it parses matters, and "rollup
                // hierarchy" labels the parse error.
                MdxParserIdentifierHelper.parseIdentifierX(rollupHierarchy, "rollup hierarchy");
            } catch (CdMdxException ex) {
                context.addError(OlapBuilderErrorCode.MEASURE_ROLLUP_HIERARCHY_PARSE_ERROR,
                        measureDef.getName(), rollupHierarchy, ex.getError()
                );
            }
        }
    }
}
