/*
 * Binds one MDX evaluation profile: its identity (name, fork mode and default flag), request and
 * cell limits, timeout, and thread and queue sizing. validate checks the two required attributes,
 * replaces unset optional limits and zero queue sizes with defaults, and enforces that each tidy
 * cell limit is at least the tidy row and column limits. The tidy and materialized getters fall
 * back to the same defaults when validate has not run. The queue getters return the raw field
 * instead, and the thread getters turn -1 into the processor count.
 */
package rallemex.dorvefen.configuration.component;

import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdSystemUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "profile")
public class OlapEngineMdxEvalProfile {
    /**
     * Defaults applied when the matching optional element is absent, both by validate and by the
     * getters.
     */
    private static final int DEFAULT_materializedSetTupleCount = 10_000_000;
    private static final int DEFAULT_tidyMaterializedAxisTupleCount = 1_000_000;
    private static final int DEFAULT_tidyRowCount = 1_000_000;
    private static final int DEFAULT_tidyColumnCount = 1_000;
    private static final int DEFAULT_tidyCellCount = 1_000_000;
    private static final int DEFAULT_tidyCellCountNE = 10_000_000;

    /**
     * Required.
     */
    @XmlAttribute(name = "name", required = true)
    private String name;

    /**
     * Required.
     */
    @XmlAttribute(name = "forkMode", required = true)
    private OlapEngineMdxEvalProfileForkMode forkMode;

    /**
     * Optional.
     */
    @XmlAttribute(name = "default", required = false)
    private boolean isDefault;

    /**
     * Required.
     */
    @XmlElement(name = "activeMdxRequestCount", required = true)
    private int activeMdxRequestCount;

    /**
     * Optional, maximum count of tuples of a materialized set.
     */
    @XmlElement(name = "materializedSetTupleCount", required = false)
    private @Nullable Integer materializedSetTupleCount;

    /**
     * Optional, maximum count of tuples of a materialized tidy axis.
     */
    @XmlElement(name = "tidyMaterializedAxisTupleCount", required = false)
    private @Nullable Integer tidyMaterializedAxisTupleCount;

    /**
     * Optional, maximum tidy row count.
     */
    @XmlElement(name = "tidyRowCount", required = false)
    private @Nullable Integer tidyRowCount;

    /**
     * Optional, maximum tidy column count.
     */
    @XmlElement(name = "tidyColumnCount", required = false)
    private @Nullable Integer tidyColumnCount;

    /**
     * Optional, maximum tidy cell count; cannot be lower than the tidy row and column counts.
     */
    @XmlElement(name = "tidyCellCount", required = false)
    private @Nullable Integer tidyCellCount;

    /**
     * Optional, see above
     */
    @XmlElement(name = "tidyCellCountNE", required = false)
    private @Nullable Integer tidyCellCountNE;

    /**
     * Required, defines the maximum number of cells that an MDX query can return.
     */
    @XmlElement(name = "cellCount", required = true)
    private int cellCount;

    /**
     * Required, defines the maximum allowed time in seconds for processing MDX query.
     */
    @XmlElement(name = "timeout", required = true)
    private int timeoutS;

    /**
     * Required, defines the thread count for processing cells (-1: available processors).
     */
    @XmlElement(name = "threadCount", required = true)
    private int threadCount;

    /**
     * Required, defines the queue size for processing cells (0: 256).
     */
    @XmlElement(name = "queueSize", required = true)
    private int queueSize;

    /**
     * Required, defines the extra thread count (-1: available processors).
     */
    @XmlElement(name = "extraThreadCount", required = true)
    private int extraThreadCount;

    /**
     * Required, defines the extra queue size (0: 256).
     */
    @XmlElement(name = "extraQueueSize", required = true)
    private int extraQueueSize;

    public OlapEngineMdxEvalProfile() {
        // nothing to do...
    }

    /**
     * A profile built in code leaves all six optional tidy and materialized limits null, so
     * validate or the getters supply their defaults.
     */
    public OlapEngineMdxEvalProfile(final String name,
                                    final OlapEngineMdxEvalProfileForkMode forkMode,
                                    final boolean isDefault,
                                    final int activeMdxRequestCount,
                                    final int cellCount,
                                    final int timeoutS,
                                    final int threadCount,
                                    final int queueSize,
                                    final int extraThreadCount,
                                    final int extraQueueSize) {
        this.name = name;
        this.forkMode = forkMode;
        this.isDefault = isDefault;
        this.activeMdxRequestCount = activeMdxRequestCount;
        this.cellCount = cellCount;
        this.timeoutS = timeoutS;
        this.threadCount = threadCount;
        this.queueSize = queueSize;
        this.extraThreadCount = extraThreadCount;
        this.extraQueueSize = extraQueueSize;
    }

    /**
     * This mutates the profile: it fills in defaults before checking the tidy invariants, so an
     * unset limit is checked at its default value.
     */
    public void validate() throws OlapConfigurationException {
        if (CdStringUtils.isEmpty(this.name)) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "mdxEvalConfiguration.profile.name");
        }

        if (this.forkMode == null) {
            throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "mdxEvalConfiguration.profile.forkMode");
        }

        // Zero stands for "use the default", so a queue size of 0 becomes 256; negative values are
        // left unchanged.
        if (this.queueSize == 0) {
            this.queueSize = 256;
        }

        if (this.extraQueueSize == 0) {
            this.extraQueueSize = 256;
        }

        if (this.materializedSetTupleCount == null) {
            this.materializedSetTupleCount = DEFAULT_materializedSetTupleCount;
        }

        if (this.tidyMaterializedAxisTupleCount == null) {
            this.tidyMaterializedAxisTupleCount = DEFAULT_tidyMaterializedAxisTupleCount;
        }

        if (this.tidyRowCount == null) {
            this.tidyRowCount = DEFAULT_tidyRowCount;
        }

        if (this.tidyColumnCount == null) {
            this.tidyColumnCount = DEFAULT_tidyColumnCount;
        }

        if (this.tidyCellCount == null) {
            this.tidyCellCount = DEFAULT_tidyCellCount;
        }

        if (this.tidyCellCountNE == null) {
            this.tidyCellCountNE = DEFAULT_tidyCellCountNE;
        }

        // These checks throw RuntimeException rather than OlapConfigurationException. For example,
        // tidyRowCount 2,000,000 with tidyCellCount unset (defaulting to 1,000,000) fails here.
        if (this.tidyCellCount < this.tidyRowCount) {
            throw new RuntimeException("[dorveFen.xml] tidyCellCount (" + this.tidyCellCount + ") cannot be lower than tidyRowCount (" + this.tidyRowCount + ")");
        }

        if (this.tidyCellCount < this.tidyColumnCount) {
            throw new RuntimeException("[dorveFen.xml] tidyCellCount (" + this.tidyCellCount + ") cannot be lower than tidyColumnCount (" + this.tidyColumnCount + ")");
        }

        // The same rule applies to tidyCellCountNE, whose default of 10,000,000 passes with the
        // default row count of 1,000,000 and column count of 1,000.
        if (this.tidyCellCountNE < this.tidyRowCount) {
            throw new RuntimeException("[dorveFen.xml] tidyCellCountNE (" + this.tidyCellCountNE + ") cannot be lower than tidyRowCount (" + this.tidyRowCount + ")");
        }

        if (this.tidyCellCountNE < this.tidyColumnCount) {
            throw new RuntimeException("[dorveFen.xml] tidyCellCountNE (" + this.tidyCellCountNE + ") cannot be lower than tidyColumnCount (" + this.tidyColumnCount + ")");
        }
    }

    public String getName() {
        return this.name;
    }

    public OlapEngineMdxEvalProfileForkMode getForkMode() {
        return this.forkMode;
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    public int getActiveMdxRequestCount() {
        return this.activeMdxRequestCount;
    }

    public int getCellCount() {
        return this.cellCount;
    }

    public int getTidyRowCount() {
        // This falls back to the default when validate has not yet filled the field, so it never
        // returns null unboxed.
        return this.tidyRowCount == null ? DEFAULT_tidyRowCount : this.tidyRowCount;
    }

    public int getTidyColumnCount() {
        return this.tidyColumnCount == null ? DEFAULT_tidyColumnCount : this.tidyColumnCount;
    }

    public int getMaterializedSetTupleCount() {
        return this.materializedSetTupleCount == null ? DEFAULT_materializedSetTupleCount : this.materializedSetTupleCount;
    }

    public int getTidyMaterializedAxisTupleCount() {
        return this.tidyMaterializedAxisTupleCount == null ? DEFAULT_tidyMaterializedAxisTupleCount : this.tidyMaterializedAxisTupleCount;
    }

    public int getTidyCellCount() {
        return this.tidyCellCount == null ? DEFAULT_tidyCellCount : this.tidyCellCount;
    }

    public int getTidyCellCountNE() {
        return this.tidyCellCountNE == null ? DEFAULT_tidyCellCountNE : this.tidyCellCountNE;
    }

    public int getTimeoutS() {
        return this.timeoutS;
    }

    public int getCellThreadCount() {
        // Only -1 is replaced by CdSystemUtils.availableProcessors(); any other value, including 0
        // or -2, is returned unchanged.
        int value = this.threadCount;
        if (value == -1) {
            value = CdSystemUtils.availableProcessors();
        }
        return value;
    }

    public int getCellQueueSize() {
        // Unlike the tidy getters, this returns the raw field, so 0 stays 0 until validate has
        // replaced it with 256.
        return this.queueSize;
    }

    public int getExtraThreadCount() {
        // Only -1 is replaced by CdSystemUtils.availableProcessors(); any other value is returned
        // unchanged.
        int value = this.extraThreadCount;
        if (value == -1) {
            value = CdSystemUtils.availableProcessors();
        }
        return value;
    }

    public int getExtraQueueSize() {
        // This returns the raw field, so 0 stays 0 until validate has replaced it with 256.
        return this.extraQueueSize;
    }

    @Override
    public String toString() {
        return this.name + " / " + this.forkMode;
    }
}
