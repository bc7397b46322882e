/*
 * Holds the engine's OLAP configuration as a list of properties, each tied to a description, and
 * resolves it into a lookup that also supplies every description's default value. Properties enter
 * through the constructor or an override, where a later property with the same description
 * replaces the earlier one in place. validate() rejects error values, missing required properties
 * and duplicates, then refreshes the lookup. Every typed getter reads only that resolved lookup
 * through getPropertyValue, never the raw list. override returns this for empty input and
 * otherwise, like _nullify, returns a new instance, leaving the receiver unchanged.
 */
package rallemex.dorvefen.configuration.component.properties;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.locale.CdLanguageIdentifier;
import rallemex.common.utils.CdSystemUtils;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorSetupMode;
import rallemex.dorvefen.configuration.OlapConfigurationError;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.mdx.parser.ast.expression.annotation.MdxAnnotation;
import rallemex.dorvefen.mdx.parser.ast.expression.annotation.MdxPropAnnotation;
import rallemex.dorvefen.olap.entity.properties.cell.OlapFormatStringSyntax;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheMode;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.calccache.GFCalcTupleCacheMode;

import gnu.trove.THashMap;
import gnu.trove.TObjectIdentityHashingStrategy;

import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import static rallemex.dorvefen.configuration.component.properties.OlapPropertyDescriptions.*;

@XmlRootElement
public class OlapProperties {
    /**
     * Raw properties in insertion order. add() keeps at most one entry per description, but a list
     * filled by other means can hold duplicates, which validate() reports.
     */
    @XmlAnyElement
    @XmlJavaTypeAdapter(OlapPropertyXmlAdapter.class)
    protected final List<OlapProperty> properties;
    /**
     * Resolved lookup keyed by description identity, since the hashing strategy compares
     * references rather than equals. It holds each listed property plus a default-valued property
     * for each description that has a default and no listed value. Being XmlTransient, it is not
     * bound by JAXB and is rebuilt rather than serialized.
     */
    @XmlTransient
    protected final THashMap<OlapPropertyDescription, OlapProperty> validatedProperties;

    /**
     * Starts with no properties, so the lookup holds only the defaults of descriptions that define
     * one.
     */
    public OlapProperties() {
        this(Collections.<OlapProperty>emptyList());
    }

    /**
     * Copies the given list through untagged add(), so nulls are dropped and a later duplicate
     * replaces the earlier one at its position: [A=1, B=2, A=3] becomes [A=3, B=2]. The caller's
     * list itself is not kept, and no validation runs here.
     */
    public OlapProperties(final List<OlapProperty> properties) {
        this.properties = new ArrayList<>();
        this.validatedProperties = new THashMap<>(new TObjectIdentityHashingStrategy());

        for (final OlapProperty property : properties) {
            add(property, false);
        }
        setupValidatedProperties();
    }

    /**
     * Shallow copy: the clone gets its own list and map but shares the OlapProperty objects.
     * putAll overwrites the default entries the empty constructor already put, since the keys are
     * the same description instances.
     */
    public OlapProperties __copy() {
        final OlapProperties clone = new OlapProperties();
        clone.properties.addAll(properties);
        clone.validatedProperties.putAll(validatedProperties);
        return clone;
    }

    public void validate() throws OlapConfigurationException {
        // Error values are checked before any missing or duplicate check, and the first one in
        // list order is the one reported.
        for (final OlapProperty property : properties) {
            final Object value = property.getValue();
            if (value instanceof OlapConfigurationError) {
                throw new OlapConfigurationException((OlapConfigurationError) value);
            }
        }
        // Each known description must match, by equals, exactly one listed property. Zero matches
        // are allowed only when the description has a default, and two or more always fail.
        for (final OlapPropertyDescription description : OlapPropertyDescriptions.getAllDescriptions()) {
            final List<OlapProperty> xproperties = getForValidation(description);
            if (xproperties.isEmpty() && description.getDefaultValue() == null) {
                final OlapConfigurationError error = new OlapConfigurationError(
                        OlapConfigurationErrorCode.PROPERTY_IS_MISSING, description.getName()
                );
                throw new OlapConfigurationException(error);
            }
            if (xproperties.size() > 1) {
                final OlapConfigurationError error = new OlapConfigurationError(
                        OlapConfigurationErrorCode.PROPERTY_IS_DUPLICATED, description.getName()
                );
                throw new OlapConfigurationException(error);
            }
        }
        // The lookup is refreshed only after every check passes, so a failing validate leaves it
        // as it was.
        setupValidatedProperties();
    }

    /**
     * Fills the lookup in two passes and never removes entries, so a caller needing a fresh map
     * must clear it first, as _nullify does. Listed properties go in first and overwrite any entry
     * under the same description key. Then each description with a default gets a default-valued
     * property, but only if no entry already has an equal description.
     */
    private void setupValidatedProperties() {
        for (final OlapProperty property : properties) {
            validatedProperties.put(property.getDescription(), property);
        }
        for (final OlapPropertyDescription description : OlapPropertyDescriptions.getAllDescriptions()) {
            final Object defaultValue = description.getDefaultValue();
            if (defaultValue == null) {
                continue;
            }

            // Because the map is keyed by identity, existence is checked by scanning the values
            // with equals, one full pass per defaulted description.
            OlapProperty exitingValidatedProperty = null;
            Iterator<OlapProperty> i = validatedProperties.values().iterator();
            for (; i.hasNext(); ) {
                final OlapProperty validateProperty = i.next();
                if (validateProperty.getDescription().equals(description)) {
                    exitingValidatedProperty = validateProperty;
                    break;
                }
            }

            if (exitingValidatedProperty == null) {
                exitingValidatedProperty = description.asProperty(defaultValue);
                validatedProperties.put(exitingValidatedProperty.getDescription(), exitingValidatedProperty);
            }
        }
    }

    /**
     * Only MdxPropAnnotation entries contribute. If none are present, the collected list is empty
     * and the next call hands back this same instance.
     */
    public OlapProperties override(final @Nullable MdxAnnotation[] annotations) {
        if ((annotations == null) || (annotations.length == 0)) {
            return this;
        }

        final List<OlapProperty> annProperties = new ArrayList<>();
        for (final MdxAnnotation annotation : annotations) {
            if (annotation instanceof MdxPropAnnotation) {
                annProperties.add(((MdxPropAnnotation) annotation).getProperty());
            }
        }

        return override(annProperties);
    }

    /**
     * Builds a fresh instance from the current list, then adds each given property tagged through
     * asOverridden. A tagged property replaces a same-description entry in place or is appended,
     * so among the given properties the last one for a description wins. The result is not
     * validated.
     */
    public OlapProperties override(final @Nullable List<OlapProperty> properties) {
        if ((properties == null) || (properties.isEmpty())) {
            return this;
        }

        final OlapProperties xproperties = new OlapProperties(this.properties);
        for (final OlapProperty property : properties) {
            xproperties.add(property, true);
        }
        // The constructor's lookup still holds the pre-override values; this second pass
        // overwrites those keys with the overriding properties.
        xproperties.setupValidatedProperties();
        return xproperties;
    }

    /**
     * Drops every property whose description equals the given one, then revalidates. The result
     * falls back to that description's default, or validate() throws PROPERTY_IS_MISSING if the
     * description has none.
     */
    public OlapProperties _nullify(final OlapPropertyDescription<?> propertyDescription) throws OlapConfigurationException {
        final OlapProperties xproperties = new OlapProperties();
        for (final OlapProperty property : properties) {
            if (!property.getDescription().equals(propertyDescription)) {
                xproperties.properties.add(property);
            }
        }
        // Clearing the defaults put by the empty constructor leaves validate() to rebuild the
        // whole lookup from the filtered list.
        xproperties.validatedProperties.clear();
        xproperties.validate();
        return xproperties;
    }

    /**
     * -1 means automatic: the processor count, but at least two. Any result is then clamped to at
     * least 1, so -1 on one processor gives 2, and a configured 0 or -5 gives 1.
     */
    public int getOlapEngineSimultaneousRequestCount() {
        int value = getPropertyValue(olapEngineSimultaneousRequestCount);
        if (value == -1) {
            value = Math.max(2, CdSystemUtils.availableProcessors());
        }
        return Math.max(1, value);
    }

    public int getActiveMdxRequestCount() {
        return getPropertyValue(activeMdxRequestCount);
    }

    /**
     * -1 is replaced by the processor count. Any other value, including 0, is returned unchanged.
     */
    public int getSingleMdxEvalThreadCount() {
        int value = getPropertyValue(singleMdxEvalThreadCount);
        if (value == -1) {
            value = CdSystemUtils.availableProcessors();
        }
        return value;
    }

    public int getSingleMdxEvalQueueSize() {
        return getPropertyValue(singleMdxEvalQueueSize);
    }

    /**
     * The same -1 rule as the eval thread count applies here.
     */
    public int getSingleMdxExtraEvalThreadCount() {
        int value = getPropertyValue(singleMdxExtraEvalThreadCount);
        if (value == -1) {
            value = CdSystemUtils.availableProcessors();
        }
        return value;
    }

    public int getSingleMdxExtraEvalQueueSize() {
        return getPropertyValue(singleMdxExtraEvalQueueSize);
    }

    public int getActiveLoadCount() {
        return getPropertyValue(activeLoadCount);
    }

    public int getLoadReadingThreadCount() {
        int value = getPropertyValue(loadReadingThreadCount);
        if (value == -1) {
            value = CdSystemUtils.availableProcessors();
        }
        return value;
    }

    public int getLoadReadingQueueSize() {
        return getPropertyValue(loadReadingQueueSize);
    }

    /**
     * With adjust set, batches above 31 are rounded down to a multiple of 31: 1000 / 31 = 32,
     * giving 992. A value of 31 or less is returned as stored.
     */
    public int getLoadReadingRowBatch(final boolean adjust) {
        Integer value = getPropertyValue(loadReadingRowBatch);
        if ((adjust) && (value != null) && (value > 31)) {
            value = (value / 31) * 31;
        }
        return value;
    }

    public int getLoadProcessingThreadCount() {
        int value = getPropertyValue(loadProcessingThreadCount);
        if (value == -1) {
            value = CdSystemUtils.availableProcessors();
        }
        return value;
    }

    public int getLoadProcessingQueueSize() {
        return getPropertyValue(loadProcessingQueueSize);
    }

    public OlapProcessingFactsMode getLoadProcessingFactsMode() {
        return getPropertyValue(loadProcessingFactsMode);
    }

    public int getFactsResolveMemberLruCacheSize() {
        return getPropertyValue(factsResolveMemberLruCacheSize);
    }

    public int getDimMemBufferSize() {
        return getPropertyValue(dimMemBufferSize);
    }

    public int getFactMemBufferSize() {
        return getPropertyValue(factMemBufferSize);
    }

    public int getFactFileSize() {
        return getPropertyValue(factFileSize);
    }

    public int getFactFileBufferSize() {
        return getPropertyValue(factFileBufferSize);
    }

    public int getIndexFileSize() {
        return getPropertyValue(indexFileSize);
    }

    public int getIndexFileBufferSize() {
        return getPropertyValue(indexFileBufferSize);
    }

    public int getIndexBufferSize() {
        return getPropertyValue(indexBufferSize);
    }

    public long getFactsIndexFileSize() {
        return getPropertyValue(factsIndexFileSize);
    }

    public int getFactsIndexFileBufferSize() {
        return getPropertyValue(factsIndexFileBufferSize);
    }

    public int getFactsIndexBufferSize() {
        return getPropertyValue(factsIndexBufferSize);
    }

    public long getFactsColumnFileSize() {
        return getPropertyValue(factsColumnFileSize);
    }

    public int getFactsColumnFileBufferSize() {
        return getPropertyValue(factsColumnFileBufferSize);
    }

    public int getFactsColumnBufferSize() {
        return getPropertyValue(factsColumnBufferSize);
    }

    public boolean isCleanerActive() {
        return getPropertyValue(cleanerActive);
    }

    public int getCleanerDelay() {
        return getPropertyValue(cleanerDelay);
    }

    public int getCleanerFileCount() {
        return getPropertyValue(cleanerFileCount);
    }

    public int getMaxBufferSizeForCachingIterator() {
        return getPropertyValue(maxBufferSizeForCachingIterator);
    }

    public boolean isExcelFixDotMembers() {
        return getPropertyValue(excelFixDotMembers);
    }

    public boolean isExcelFixFilterHelperSet() {
        return getPropertyValue(excelFixFilterHelperSet);
    }

    public boolean isExcelFixXsdLong() {
        return getPropertyValue(excelFixXsdLong);
    }

    public boolean isMdxEvalUnknownMemberError() {
        return getPropertyValue(mdxEvalUnknownMemberError);
    }

    public boolean isDuplicatedSolveOrderError() {
        return getPropertyValue(duplicatedSolveOrderError);
    }

    public int getToStrMaxSize() {
        return getPropertyValue(toStrMaxSize);
    }

    public int getFunctionMaxEvaluationFrameStackSize() {
        return getPropertyValue(functionMaxEvaluationFrameStackSize);
    }

    public int getCalcMemberMaxEvaluationFrameStackSize() {
        return getPropertyValue(calcMemberMaxEvaluationFrameStackSize);
    }

    public boolean isCalcMemberDefinedUniqueName() {
        return getPropertyValue(calcMemberDefinedUniqueName);
    }

    public CdLanguageIdentifier getLocaleIdentifier() {
        return getPropertyValue(localeIdentifier);
    }

    public OlapVisualMode getVisualMode() {
        return getPropertyValue(visualMode);
    }

    public boolean isVisualTotalsIntermediateMembers() {
        return getPropertyValue(visualTotalsIntermediateMembers);
    }

    public OlapResultCacheMode getResultCacheMode() {
        return getPropertyValue(resultCacheMode);
    }

    public int getResultCacheSize() {
        return getPropertyValue(resultCacheSize);
    }

    public String getResultCachePolicy() {
        return getPropertyValue(resultCachePolicy);
    }

    public int getDrillthroughDefaultMaxRows() {
        return getPropertyValue(drillthroughDefaultMaxRows);
    }

    public int getSelectCellMaxCount() {
        return getPropertyValue(selectCellMaxCount);
    }

    public boolean isCompactSetInSubSelect() {
        return getPropertyValue(compactSetInSubSelect);
    }

    public boolean isDimensionalityCheck() {
        return getPropertyValue(dimensionalityCheck);
    }

    public boolean isSetDimensionalityCheck() {
        return getPropertyValue(setDimensionalityCheck);
    }

    public OlapFormatStringSyntax getDefaultFormatStringSyntax() {
        return getPropertyValue(defaultFormatStringSyntax);
    }

    public int getMaxTablePartitionCount() {
        return getPropertyValue(maxTablePartitionCount);
    }

    public int getMaxUnresolvedRowsCount() {
        return getPropertyValue(maxUnresolvedRowsCount);
    }

    public boolean isMdxEvalFastNonEmptyAxis() {
        return getPropertyValue(mdxEvalFastNonEmptyAxis);
    }

    public boolean isMdxEvalMeasureVector() {
        return getPropertyValue(mdxEvalMeasureVector);
    }

    public boolean isMdxCrossjoinWithAttributes() {
        return getPropertyValue(mdxCrossjoinWithAttributes);
    }

    public int getMdxEvalSetCalculatorMinSize() {
        return getPropertyValue(mdxEvalSetCalculatorMinSize);
    }

    /**
     * Wraps the stored raw value in a new OlapLambdaProcessingMode on each call.
     */
    public OlapLambdaProcessingMode getMdxEvalLambdaProcessingMode() {
        return new OlapLambdaProcessingMode(getPropertyValue(mdxEvalLambdaProcessingMode));
    }

    public int getMdxQueryCacheMax() {
        return getPropertyValue(mdxQueryCacheMax);
    }

    public int getMdxQueryCellCacheMax() {
        return getPropertyValue(mdxQueryCellCacheMax);
    }

    public GFCalcTupleCacheMode getMdxQueryCalcMemberCacheMode() {
        return getPropertyValue(mdxQueryCalcMemberCacheMode);
    }

    public int getMdxQueryCalcMemberCacheMax() {
        return getPropertyValue(mdxQueryCalcMemberCacheMax);
    }

    public S_NonEmptyBehaviorSetupMode getNonEmptyBehaviorSetupMode() {
        return getPropertyValue(nonEmptyBehaviorSetupMode);
    }

    public int getPivotTableCellVectorFValueGviSize() {
        return getPropertyValue(pivotTableCellVectorFValueGviSize);
    }

    public String getDefaultHierarchyAllLevelName() {
        return getPropertyValue(defaultHierarchyAllLevelName);
    }

    public String getDefaultHierarchyAllMemberName() {
        return getPropertyValue(defaultHierarchyAllMemberName);
    }

    /**
     * Includes the default-valued entries for unset descriptions, in the map's hash order rather
     * than list order.
     */
    public Iterable<OlapProperty> getValidatedProperties() {
        return validatedProperties.values();
    }

    /**
     * Looks the description up by identity in the resolved map and casts without a check, so T
     * must match the type the description actually stores. CdProgrammingException is thrown for a
     * description that is unset and has no default, or for an equal but distinct description
     * object.
     */
    @SuppressWarnings({"unchecked"})
    private <T> T getPropertyValue(final OlapPropertyDescription<T> description) {
        final OlapProperty property = get(description);
        if (property != null) {
            return (T) property.getValue();
        }
        throw new CdProgrammingException("Missing property [" + description.getName() + "]!");
    }

    /**
     * Uses the same lookup and failure as getPropertyValue, but returns the property's XMLA string
     * form.
     */
    public <T> String getPropertyXmlaValueAsString(final OlapPropertyDescription<T> description) {
        final OlapProperty property = get(description);
        if (property != null) {
            return property.getXmlaValueAsString();
        }
        throw new CdProgrammingException("Missing property [" + description.getName() + "]!");
    }

    @SuppressWarnings({"unchecked"})
    private @Nullable OlapProperty get(final OlapPropertyDescription description) {
        return validatedProperties.get(description);
    }

    /**
     * Matches by equals over the raw list, unlike get(), so it sees every duplicate that the
     * lookup would collapse into one entry.
     */
    private List<OlapProperty> getForValidation(final OlapPropertyDescription description) {
        final List<OlapProperty> xproperties = new ArrayList<>();
        for (final OlapProperty property : properties) {
            if (property.getDescription().equals(description)) {
                xproperties.add(property);
            }
        }
        return xproperties;
    }

    /**
     * Null is ignored. A property whose description equals an existing one replaces it at the same
     * index, which keeps list order; otherwise it is appended.
     */
    private void add(final OlapProperty property, final boolean tagAsOverridden) {
        if (property == null) {
            return;
        }

        // The last property wins!
        for (int idx = 0; idx < properties.size(); idx++) {
            final OlapProperty xproperty = properties.get(idx);
            if (xproperty.getDescription().equals(property.getDescription())) {
                properties.set(idx, override(property, tagAsOverridden));
                return;
            }
        }
        properties.add(override(property, tagAsOverridden));
    }

    /**
     * Overriding adds store property.asOverridden() in place of the property itself; untagged adds
     * keep the object as given.
     */
    private OlapProperty override(final OlapProperty property, final boolean tagAsOverridden) {
        return tagAsOverridden ? property.asOverridden() : property;
    }
}
