/*
 * Declares the engine's configuration properties as public constants. Each constant is an
 * anonymous subclass of a typed description (integer, long, boolean, string, enum or mask) that
 * overrides getInfo for its help text and, where shown, getDefaultValue. Entries up to
 * maxBufferSizeForCachingIterator pass OlapPropertyAccessType.READ to their constructor. The later
 * entries use the constructor that takes only the name and, for enum or mask kinds, the value
 * class. When the class initializes, a static block collects static description fields by
 * reflection into a name-keyed map, which getAllDescriptions and getDescription serve. Java runs
 * static initializers in textual order, so the constants and that map must stay above the block.
 */
package rallemex.dorvefen.configuration.component.properties;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.locale.CdLanguageIdentifier;
import rallemex.common.utils.CdClassUtils;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorSetupMode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.olap.entity.properties.cell.OlapFormatStringSyntax;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheMode;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.calccache.GFCalcTupleCacheMode;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Unused-declaration warnings are suppressed for the whole class because its constants are also
 * reached through the reflective scan in the static block, not only by name. The class is abstract
 * and holds only static members, so it works as a namespace and is not instantiated here.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class OlapPropertyDescriptions {

  // - Performance section

  public static final OlapIntegerPropertyDescription olapEngineSimultaneousRequestCount = new OlapIntegerPropertyDescription("olapEngineSimultaneousRequestCount", OlapPropertyAccessType.READ) {
    // Only getInfo is overridden, so the default value is whatever OlapIntegerPropertyDescription
    // itself returns. The same holds for every entry below that overrides getInfo alone.
    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "Maximum number of simultaneous requests within the MDX engine.";
    }
  };

  public static final OlapIntegerPropertyDescription activeMdxRequestCount = new OlapIntegerPropertyDescription("activeMdxRequestCount", OlapPropertyAccessType.READ) {
    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "( deprecated : see mdxEvalConfiguration ) Maximum number of active MDX requests.";
    }

    @Override
    public Integer getDefaultValue() {
      // Returned whenever getDefaultValue is asked: eight active MDX requests.
      return 8;
    }
  };

  public static final OlapIntegerPropertyDescription singleMdxEvalThreadCount = new OlapIntegerPropertyDescription("singleMdxEvalThreadCount", OlapPropertyAccessType.READ) {
    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "( deprecated : see mdxEvalConfiguration ) Maximum number of threads for (single) MDX request evaluation (-1 means number of cores, 0 means sequential processing).";
    }

    @Override
    public Integer getDefaultValue() {
      // -1 is the value the help text defines as one thread per core, so on an eight-core host
      // this default means eight evaluation threads; setting 0 instead switches to sequential
      // processing.
      return -1;
    }
  };

  public static final OlapIntegerPropertyDescription singleMdxEvalQueueSize = new OlapIntegerPropertyDescription("singleMdxEvalQueueSize", OlapPropertyAccessType.READ) {
    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "( deprecated : see mdxEvalConfiguration ) Maximum number of queued tasks for (single) MDX request evaluation.";
    }

    @Override
    public Integer getDefaultValue() {
      // By default at most 256 tasks wait in the queue for single-request evaluation.
      return 256;
    }
  };

  public static final OlapIntegerPropertyDescription singleMdxExtraEvalThreadCount = new OlapIntegerPropertyDescription("singleMdxExtraEvalThreadCount", OlapPropertyAccessType.READ) {
    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "( deprecated : see mdxEvalConfiguration ) Maximum number of threads for (single) MDX extra. request evaluation (-1 means number of cores, 0 means sequential processing).";
    }

    @Nullable
    @Override
    public Integer getDefaultValue() {
      // Same -1 per-core convention as singleMdxEvalThreadCount, applied to the separate extra
      // evaluation pool.
      return -1;
    }
  };

  public static final OlapIntegerPropertyDescription singleMdxExtraEvalQueueSize = new OlapIntegerPropertyDescription("singleMdxExtraEvalQueueSize", OlapPropertyAccessType.READ) {
    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "( deprecated : see mdxEvalConfiguration ) Maximum number of queued tasks for (single) MDX extra. request evaluation.";
    }

    @Nullable
    @Override
    public Integer getDefaultValue() {
      // Mirrors singleMdxEvalQueueSize: 256 queued tasks for the extra pool.
      return 256;
    }
  };

  public static final OlapIntegerPropertyDescription activeLoadCount = new OlapIntegerPropertyDescription("activeLoadCount", OlapPropertyAccessType.READ) {
    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "Maximum number of active LOAD requests.";
    }
  };

  /**
   * Follows the -1 per-core / 0 sequential convention from its help text but defines no default of
   * its own.
   */
  public static final OlapIntegerPropertyDescription loadReadingThreadCount = new OlapIntegerPropertyDescription("loadReadingThreadCount", OlapPropertyAccessType.READ) {
    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "Maximum number of threads for LOAD (reading part) request evaluation (-1 means number of cores, 0 means sequential processing).";
    }
  };

  public static final OlapIntegerPropertyDescription loadReadingQueueSize = new OlapIntegerPropertyDescription("loadReadingQueueSize", OlapPropertyAccessType.READ) {
    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "Maximum number of queued tasks for LOAD (reading) request processing.";
    }
  };

  /**
   * Rows per reading task; for example, if set to 1000, each reading task handles 1000 rows of the
   * LOAD input.
   */
  public static final OlapIntegerPropertyDescription loadReadingRowBatch = new OlapIntegerPropertyDescription("loadReadingRowBatch", OlapPropertyAccessType.READ) {
    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "Number of rows processed by each LOAD request READING task.";
    }
  };

  /**
   * A separate setting from the reading pool with the same -1/0 convention, so the reading and
   * processing parts of a load are sized independently.
   */
  public static final OlapIntegerPropertyDescription loadProcessingThreadCount = new OlapIntegerPropertyDescription("loadProcessingThreadCount", OlapPropertyAccessType.READ) {
    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "Maximum number of threads for LOAD (processing part) request evaluation (-1 means number of cores, 0 means sequential processing).";
    }
  };

  public static final OlapIntegerPropertyDescription loadProcessingQueueSize = new OlapIntegerPropertyDescription("loadProcessingQueueSize", OlapPropertyAccessType.READ) {
    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "Maximum number of queued tasks for LOAD (processing) request processing.";
    }
  };

  /**
   * Typed by OlapProcessingFactsMode through both the generic parameter and the class argument
   * passed to the constructor; the default is FULL.
   */
  public static final OlapEnumPropertyDescription<OlapProcessingFactsMode> loadProcessingFactsMode = new OlapEnumPropertyDescription<OlapProcessingFactsMode>("loadProcessingFactsMode", OlapProcessingFactsMode.class, OlapPropertyAccessType.READ) {
    @Nullable
    @Override
    public OlapProcessingFactsMode getDefaultValue() {
      return OlapProcessingFactsMode.FULL;
    }

    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "Configuration that controls how the facts are built.";
    }
  };

  public static final OlapIntegerPropertyDescription factsResolveMemberLruCacheSize = new OlapIntegerPropertyDescription("factsResolveMemberLruCacheSize", OlapPropertyAccessType.READ) {
    @Override
    public Integer getDefaultValue() {
      // 2048 cached member resolutions by default.
      return 2048;
    }

    @Override
    public String getInfo() {
      return "Size of the LRU cache used to resolve members while processing the facts.";
    }
  };

  // - Memory sections

  public static final OlapIntegerPropertyDescription dimMemBufferSize = new OlapIntegerPropertyDescription("dimMemBufferSize", OlapPropertyAccessType.READ) {

    @Override
    @SuppressWarnings("RefusedBequest")
    @Nullable
    public Integer getDefaultValue() {
      return 15;
    }

    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "Buffer size (byte) of in-memory dimension.";
    }
  };

  public static final OlapIntegerPropertyDescription factMemBufferSize = new OlapIntegerPropertyDescription("factMemBufferSize", OlapPropertyAccessType.READ) {
    @Override
    @SuppressWarnings("RefusedBequest")
    @Nullable
    public Integer getDefaultValue() {
      return 15;
    }

    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "Buffer size (byte) of in-memory facts.";
    }
  };

  /**
   * No default override, so the maximum fact file size comes from the base class unless
   * configured.
   */
  public static final OlapIntegerPropertyDescription factFileSize = new OlapIntegerPropertyDescription("factFileSize", OlapPropertyAccessType.READ) {
    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "Maximum size (byte) of fact files.";
    }
  };

  public static final OlapIntegerPropertyDescription factFileBufferSize = new OlapIntegerPropertyDescription("factFileBufferSize", OlapPropertyAccessType.READ) {
    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "Buffer size (byte) of fact files.";
    }
  };

  /**
   * The value is an exponent: 28 means 2^28 = 268,435,456 32-bit integers, which at four bytes
   * each is 1 GiB per index file.
   */
  public static final OlapIntegerPropertyDescription indexFileSize = new OlapIntegerPropertyDescription("indexFileSize", OlapPropertyAccessType.READ) {
    @Override
    public Integer getDefaultValue() {
      return 28;
    }

    @Override
    public String getInfo() {
      return "Index file size in 32 bits integer count ( 2 ^ N ).";
    }
  };

  public static final OlapIntegerPropertyDescription indexFileBufferSize = new OlapIntegerPropertyDescription("indexFileBufferSize", OlapPropertyAccessType.READ) {
    @Override
    public Integer getDefaultValue() {
      // Exponent again: 2^18 = 262,144 integers, a 1 MiB buffer at four bytes each.
      return 18;
    }

    @Override
    public String getInfo() {
      return "Index file buffer size in 32 bits integer count ( 2 ^ N ).";
    }
  };

  public static final OlapIntegerPropertyDescription indexBufferSize = new OlapIntegerPropertyDescription("indexBufferSize", OlapPropertyAccessType.READ) {
    @Override
    public Integer getDefaultValue() {
      // Exponent again: 2^8 = 256 integers, which is 1 KiB.
      return 8;
    }

    @Override
    public String getInfo() {
      return "Index buffer size in 32 bits integer count ( 2 ^ N ).";
    }
  };

  /**
   * This entry is long-typed, unlike the buffer sizes next to it, so it can hold sizes above
   * Integer.MAX_VALUE (2,147,483,647). Its -1 default is the no-limit marker its help text
   * defines.
   */
  public static final OlapLongPropertyDescription factsIndexFileSize = new OlapLongPropertyDescription("factsIndexFileSize", OlapPropertyAccessType.READ) {
    @SuppressWarnings("NumericOverflow")
    @Nullable
    @Override
    public Long getDefaultValue() {
      return -1L;
    }

    @Override
    public String getInfo() {
      return "Index file size (-1: unlimited size).";
    }
  };

  public static final OlapIntegerPropertyDescription factsIndexFileBufferSize = new OlapIntegerPropertyDescription("factsIndexFileBufferSize", OlapPropertyAccessType.READ) {
    @Nullable
    @Override
    public Integer getDefaultValue() {
      // 1024 * 1024 is folded to the int constant 1,048,576; the code states no unit for it.
      return 1024 * 1024;
    }

    @Override
    public String getInfo() {
      return "Index file buffer size.";
    }
  };

  public static final OlapIntegerPropertyDescription factsIndexBufferSize = new OlapIntegerPropertyDescription("factsIndexBufferSize", OlapPropertyAccessType.READ) {
    @Nullable
    @Override
    public Integer getDefaultValue() {
      // Default of 1024, with no unit stated in the code.
      return 1024;
    }

    @Override
    public String getInfo() {
      return "Index buffer size.";
    }
  };

  /**
   * Same long type and -1 unlimited convention as factsIndexFileSize, applied to facts column
   * files.
   */
  public static final OlapLongPropertyDescription factsColumnFileSize = new OlapLongPropertyDescription("factsColumnFileSize", OlapPropertyAccessType.READ) {
    @Nullable
    @Override
    public Long getDefaultValue() {
      return -1L;
    }

    @Override
    public String getInfo() {
      return "Facts file size (-1: unlimited size).";
    }
  };

  public static final OlapIntegerPropertyDescription factsColumnFileBufferSize = new OlapIntegerPropertyDescription("factsColumnFileBufferSize", OlapPropertyAccessType.READ) {
    @Nullable
    @Override
    public Integer getDefaultValue() {
      // 1,048,576, the same value as factsIndexFileBufferSize.
      return 1024 * 1024;
    }

    @Override
    public String getInfo() {
      return "Facts file buffer size.";
    }
  };

  public static final OlapIntegerPropertyDescription factsColumnBufferSize = new OlapIntegerPropertyDescription("factsColumnBufferSize", OlapPropertyAccessType.READ) {
    @Nullable
    @Override
    public Integer getDefaultValue() {
      // 1024 * 32 = 32,768, a thirty-second of the column file buffer default above.
      return 1024 * 32;
    }

    @Override
    public String getInfo() {
      return "Facts buffer size.";
    }
  };

  /**
   * A boolean with no default override; its help text limits it, like cleanerDelay and
   * cleanerFileCount, to one platform.
   */
  public static final OlapBooleanPropertyDescription cleanerActive = new OlapBooleanPropertyDescription("cleanerActive", OlapPropertyAccessType.READ) {
    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "(Windows only) facts file cleaner running in the background.";
    }
  };

  public static final OlapIntegerPropertyDescription cleanerDelay = new OlapIntegerPropertyDescription("cleanerDelay", OlapPropertyAccessType.READ) {
    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      // The unit is seconds, according to this text; no default is set here.
      return "(Windows only) determines the delay in seconds between each run.";
    }
  };

  public static final OlapIntegerPropertyDescription cleanerFileCount = new OlapIntegerPropertyDescription("cleanerFileCount", OlapPropertyAccessType.READ) {
    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      // -1 removes the per-run limit, according to this text.
      return "(Windows only) determines the maximum number of files being deleted during each run (-1 means no limit - all files available for deletion are tried).";
    }
  };

  public static final OlapIntegerPropertyDescription maxBufferSizeForCachingIterator = new OlapIntegerPropertyDescription("maxBufferSizeForCachingIterator", OlapPropertyAccessType.READ) {
    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "Maximum number of tuples being cached in MDX set iterators.";
    }
  };

  // - Project section

  public static final OlapBooleanPropertyDescription duplicatedSolveOrderError = new OlapBooleanPropertyDescription("duplicatedSolveOrderError") {
    // From this entry on, constructors receive no OlapPropertyAccessType, so the access type is
    // whatever the one-argument constructor of each description class chooses.
    @Override
    public String getInfo() {
      return "When set to true, an error is generated when attempting to use calculated members with ambiguous SOLVE_ORDER definition.";
    }
  };

  public static final OlapBooleanPropertyDescription excelFixDotMembers = new OlapBooleanPropertyDescription("excelFixDotMembers") {
    @Override
    public String getInfo() {
      return "When set to true, MDX queries are possibly modified on the fly to fixed wrong Excel pivot table queries.";
    }
  };

  public static final OlapBooleanPropertyDescription excelFixFilterHelperSet = new OlapBooleanPropertyDescription("excelFixFilterHelperSet") {
    @Override
    public String getInfo() {
      return "When set to true, MDX queries are possibly modified on the fly to fixed wrong Excel pivot table queries.";
    }
  };

  public static final OlapBooleanPropertyDescription excelFixXsdLong = new OlapBooleanPropertyDescription("excelFixXsdLong") {
    @Override
    public String getInfo() {
      return "When set to true, cell value types are possibly considered as xsd:int instead of their native xsd:long type.";
    }
  };

  public static final OlapBooleanPropertyDescription mdxEvalUnknownMemberError = new OlapBooleanPropertyDescription("mdxEvalUnknownMemberError") {
    @Override
    public String getInfo() {
      return "When set to true, usage of unknown MDX entities is generating an error; otherwise a NULL value is used instead.";
    }
  };

  public static final OlapIntegerPropertyDescription toStrMaxSize = new OlapIntegerPropertyDescription("toStrMaxSize") {
    @Override
    public String getInfo() {
      return "The maximum length of a string generated by the MDX .StrToXyz() function; generate an error when the size is exceeded.";
    }
  };

  public static final OlapIntegerPropertyDescription calcMemberMaxEvaluationFrameStackSize = new OlapIntegerPropertyDescription("calcMemberMaxEvaluationFrameStackSize") {
    @Override
    public String getInfo() {
      return "The maximum number of calculated member nested calls (i.e., calc-member of calc-member of ...); allows for preventing infinite loop.";
    }
  };

  public static final OlapBooleanPropertyDescription calcMemberDefinedUniqueName = new OlapBooleanPropertyDescription("calcMemberDefinedUniqueName") {
    @Override
    public String getInfo() {
      return "When true, the unique name of the calc. measure/member is the full name used for its declaration (i.e., not internally generated).";
    }
  };

  public static final OlapIntegerPropertyDescription functionMaxEvaluationFrameStackSize = new OlapIntegerPropertyDescription("functionMaxEvaluationFrameStackSize") {
    @Override
    public String getInfo() {
      return "The maximum number of function (i.e., WITH FUNCTION) nested calls (i.e., f() calling g() calling h() calling ...); allows for preventing infinite loop.";
    }
  };

  public static final OlapEnumPropertyDescription<CdLanguageIdentifier> localeIdentifier = new OlapEnumPropertyDescription<CdLanguageIdentifier>("localeIdentifier", CdLanguageIdentifier.class) {
    @Override
    public String getInfo() {
      return "Language/country identifier.";
    }

    // An OlapConfigurationException from the base parsing never leaves this override. On that
    // failure the method logs a warning and returns a property holding
    // CdLanguageIdentifier.Neutral instead. Exceptions of other types are not caught and still
    // propagate.
    @Override
    public OlapProperty<CdLanguageIdentifier> asPropertyFromString(String location, String value) throws OlapConfigurationException {
      try {
        // On success the base result is returned unchanged, so the fallback below is reached only
        // through the catch.
        return super.asPropertyFromString(location, value);
      }
      catch (OlapConfigurationException ex) {
        // The warning records both the rejected text and its location so the faulty entry can be
        // found; execution then falls through to the Neutral fallback.
        OlapLoggers.GENERAL.warn("Unsupported LocaleIdentifier [value:" + value + "] [error-location:" + location + "]");
      }
      // For example, a value the enum parsing rejects produces one warning line and a property
      // bound to this description whose value is Neutral.
      return new OlapProperty<>(this, CdLanguageIdentifier.Neutral);
    }
  };

  public static final OlapEnumPropertyDescription<OlapVisualMode> visualMode = new OlapEnumPropertyDescription<OlapVisualMode>("visualMode", OlapVisualMode.class) {
    @Override
    public String getInfo() {
      // No default override, so the visual mode default is left to OlapEnumPropertyDescription.
      return "Whether or not the axes are evaluated as if VisualTotals was used. Possible values are : VISUAL_TOTAL, NON_VISUAL_TOTAL.";
    }
  };

  public static final OlapBooleanPropertyDescription visualTotalsIntermediateMembers = new OlapBooleanPropertyDescription("visualTotalsIntermediateMembers") {
    @Override
    public String getInfo() {
      return "This flag allows for controlling how not set intermediate members are handled in VisualTotals function.";
    }
  };

  public static final OlapEnumPropertyDescription<OlapResultCacheMode> resultCacheMode = new OlapEnumPropertyDescription<OlapResultCacheMode>("resultCacheMode", OlapResultCacheMode.class) {
    @Override
    public String getInfo() {
      return "This flag activates the MDX request result cache and its mode (OFF, MEMORY, FILE).";
    }

    @Nullable
    @Override
    public OlapResultCacheMode getDefaultValue() {
      // The result cache is on by default, held in memory rather than in files or disabled.
      return OlapResultCacheMode.MEMORY;
    }
  };

  public static final OlapIntegerPropertyDescription resultCacheSize = new OlapIntegerPropertyDescription("resultCacheSize") {
    @Override
    public String getInfo() {
      return "MDX request result cache size (MB).";
    }

    @Nullable
    @Override
    public Integer getDefaultValue() {
      // 16, which the help text gives in MB.
      return 16;
    }
  };

  public static final OlapStringPropertyDescription resultCachePolicy = new OlapStringPropertyDescription("resultCachePolicy") {
    @Override
    public String getInfo() {
      return "Determines when MDX requests can be cached.";
    }

    @Nullable
    @Override
    public String getDefaultValue() {
      // A fully qualified class name kept as plain text, so the compiler does not check it.
      // Renaming or moving that class requires updating this string by hand.
      return "rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheBufferedPolicy";
    }
  };

  public static final OlapIntegerPropertyDescription drillthroughDefaultMaxRows = new OlapIntegerPropertyDescription("drillthroughDefaultMaxRows") {
    @Override
    public String getInfo() {
      return "Maximum number of rows returned by a DRILLTHROUGH statement when its MAXROWS is not specified.";
    }
  };

  public static final OlapIntegerPropertyDescription selectCellMaxCount = new OlapIntegerPropertyDescription("selectCellMaxCount") {
    @Override
    @SuppressWarnings("RefusedBequest")
    public String getInfo() {
      return "( deprecated : see mdxEvalConfiguration ) Maximum number of cell returned by a SELECT statement.";
    }

    @Override
    @SuppressWarnings("RefusedBequest")
    public Integer getDefaultValue() {
      // Default -1; the help text gives no meaning for a negative count, unlike the thread
      // settings.
      return -1;
    }
  };

  public static final OlapBooleanPropertyDescription compactSetInSubSelect = new OlapBooleanPropertyDescription("compactSetInSubSelect") {
    @Override
    public String getInfo() {
      return "When activated wraps each sub-select axis expression into a CompactSet function call.";
    }
  };

  public static final OlapBooleanPropertyDescription dimensionalityCheck = new OlapBooleanPropertyDescription("dimensionalityCheck") {
    @Override
    public String getInfo() {
      return "When activated checks that axis and calculated members do not define a tuple with two members of the same hierarchy (as in SaaS).";
    }

    @Override
    public Boolean getDefaultValue() {
      // Defaults to true, so the check runs unless configuration turns it off.
      return true;
    }
  };

  public static final OlapBooleanPropertyDescription setDimensionalityCheck = new OlapBooleanPropertyDescription("setDimensionalityCheck") {
    @Override
    public String getInfo() {
      return "Experimental.";
    }

    @Override
    public Boolean getDefaultValue() {
      // Also defaults to true, even though its help text only says it is experimental.
      return true;
    }
  };

  public static final OlapEnumPropertyDescription<OlapFormatStringSyntax> defaultFormatStringSyntax = new OlapEnumPropertyDescription<OlapFormatStringSyntax>("defaultFormatStringSyntax", OlapFormatStringSyntax.class) {
    @Override
    public String getInfo() {
      return "dorveFen supports both Excel and JAVA FORMAT_STRING syntax : this property defines the default syntax to use.";
    }

    @Override
    public OlapFormatStringSyntax getDefaultValue() {
      // JAVA syntax is the default when no syntax is specified.
      return OlapFormatStringSyntax.JAVA;
    }
  };

  public static final OlapIntegerPropertyDescription maxTablePartitionCount = new OlapIntegerPropertyDescription("maxTablePartitionCount") {
    @Override
    public String getInfo() {
      // -1 disables the limit, according to its help text; no default is set here, so the base
      // class decides.
      return "Maximum number of table partitions (-1 means no limit); a few number of partitions is typically expected.";
    }
  };

  public static final OlapIntegerPropertyDescription maxUnresolvedRowsCount = new OlapIntegerPropertyDescription("maxUnresolvedRowsCount") {
    @Override
    public String getInfo() {
      return "Maximum number of unresolved rows per facts table to keep in memory for processing during the next incremental load. If that maximum amount is reached an error is generated.";
    }
  };

  public static final OlapBooleanPropertyDescription mdxEvalFastNonEmptyAxis = new OlapBooleanPropertyDescription("mdxEvalFastNonEmptyAxis") {
    @Override
    public String getInfo() {
      return "Activate fast processing of NON EMPTY axes (defaulted to true).";
    }

    @Override
    public Boolean getDefaultValue() {
      // Matches the default of true announced in its help text.
      return true;
    }
  };

  public static final OlapBooleanPropertyDescription mdxEvalMeasureVector = new OlapBooleanPropertyDescription("mdxEvalMeasureVector") {
    @Override
    public String getInfo() {
      return "Activate fast processing when several [Measures] are specified on an axis (defaulted to true).";
    }

    @Override
    public Boolean getDefaultValue() {
      // Matches the default of true announced in its help text.
      return true;
    }
  };

  public static final OlapBooleanPropertyDescription mdxCrossjoinWithAttributes = new OlapBooleanPropertyDescription("mdxCrossjoinWithAttributes") {
    @Override
    public String getInfo() {
      return "Use attributes for fast crossjoins to improve performance";
    }

    @Override
    public Boolean getDefaultValue() {
      // Defaults to true, like the other fast-path switches around it.
      return true;
    }
  };

  public static final OlapIntegerPropertyDescription mdxEvalSetCalculatorMinSize = new OlapIntegerPropertyDescription("mdxEvalSetCalculatorMinSize") {
    @Override
    public String getInfo() {
      return "Minimum size of the set to activate fast set calculators in TopCount() like function.";
    }

    @Nullable
    @Override
    public Integer getDefaultValue() {
      // Default -1; the code gives no meaning for a negative size threshold.
      return -1;
    }
  };

  public static final OlapMaskPropertyDescription<OlapLambdaProcessingMode> mdxEvalLambdaProcessingMode = new OlapMaskPropertyDescription<OlapLambdaProcessingMode>("mdxEvalLambdaProcessingMode", OlapLambdaProcessingMode.class) {
    @Override
    public String getInfo() {
      return "Activate lambda processing options (defaulted to : SET_CALC | PARALLEL_AXIS).";
    }

    @Nullable
    @Override
    public OlapLambdaProcessingMode getDefaultValue() {
      // Each call builds a fresh OlapLambdaProcessingMode from the two flags that the help text
      // writes as SET_CALC | PARALLEL_AXIS. Because a new object is returned each time, a caller
      // that changes the returned object does not alter later defaults.
      return new OlapLambdaProcessingMode(OlapLambdaProcessingMode.SET_CALC, OlapLambdaProcessingMode.PARALLEL_AXIS);
    }
  };

  public static final OlapIntegerPropertyDescription mdxQueryCacheMax = new OlapIntegerPropertyDescription("mdxQueryCacheMax") {
    @Override
    public String getInfo() {
      return "Maximum number of tuples being cached during the processing of a MDX query.";
    }

    @Nullable
    @Override
    public Integer getDefaultValue() {
      // 1_000_000 uses Java digit separators and is one million tuples.
      return 1_000_000;
    }
  };

  public static final OlapIntegerPropertyDescription mdxQueryCellCacheMax = new OlapIntegerPropertyDescription("mdxQueryCellCacheMax") {
    @Override
    public String getInfo() {
      return "Maximum number of tuples being cached during the processing of a cell of a MDX query.";
    }

    @Nullable
    @Override
    public Integer getDefaultValue() {
      // One million tuples per cell, the same cap as for the whole query.
      return 1_000_000;
    }
  };

  public static final OlapEnumPropertyDescription<GFCalcTupleCacheMode> mdxQueryCalcMemberCacheMode = new OlapEnumPropertyDescription<GFCalcTupleCacheMode>("mdxQueryCalcMemberCacheMode", GFCalcTupleCacheMode.class) {
    @Override
    public String getInfo() {
      return "Define the type of calculated member cache used during the processing of a MDX query (NONE, ALL, ON_DEMAND).";
    }

    @Nullable
    @Override
    public GFCalcTupleCacheMode getDefaultValue() {
      // ON_DEMAND is the default among the NONE, ALL and ON_DEMAND modes named in the help text.
      return GFCalcTupleCacheMode.ON_DEMAND;
    }
  };

  public static final OlapIntegerPropertyDescription mdxQueryCalcMemberCacheMax = new OlapIntegerPropertyDescription("mdxQueryCalcMemberCacheMax") {
    @Override
    public String getInfo() {
      return "Maximum number of calculated members being cached during the processing of a MDX query.";
    }

    @Nullable
    @Override
    public Integer getDefaultValue() {
      // One million calculated members, matching the tuple cache caps above.
      return 1_000_000;
    }
  };

  public static final OlapEnumPropertyDescription<S_NonEmptyBehaviorSetupMode> nonEmptyBehaviorSetupMode = new OlapEnumPropertyDescription<S_NonEmptyBehaviorSetupMode>("nonEmptyBehaviorSetupMode", S_NonEmptyBehaviorSetupMode.class) {
    @Override
    public String getInfo() {
      return "Define how the calculated member NON EMPTY BEHAVIOR setup (MANUAL, AUTO).";
    }

    @Override
    public S_NonEmptyBehaviorSetupMode getDefaultValue() {
      // MANUAL is the default; AUTO has to be configured explicitly.
      return S_NonEmptyBehaviorSetupMode.MANUAL;
    }
  };

  public static final OlapIntegerPropertyDescription pivotTableCellVectorFValueGviSize = new OlapIntegerPropertyDescription("pivotTableCellVectorFValueGviSize") {
    @Override
    public String getInfo() {
      return "This property defines the maximum number of vector items sent in the FORMATTED_VALUE of the pivot table cells (GVI).";
    }

    @Nullable
    @Override
    public Integer getDefaultValue() {
      // At most 128 vector items per formatted cell value by default.
      return 128;
    }
  };

  public static final OlapStringPropertyDescription defaultHierarchyAllLevelName = new OlapStringPropertyDescription("defaultHierarchyAllLevelName") {
    @Override
    public String getInfo() {
      return "This property defines the default name of the hierarchy all level.";
    }

    @Nullable
    @Override
    public String getDefaultValue() {
      // Used as the all-level name when none is configured.
      return "All-Level";
    }
  };

  public static final OlapStringPropertyDescription defaultHierarchyAllMemberName = new OlapStringPropertyDescription("defaultHierarchyAllMemberName") {
    @Override
    public String getInfo() {
      return "This property defines the default name of the hierarchy all member.";
    }

    @Nullable
    @Override
    public String getDefaultValue() {
      // Used as the all-member name when none is configured.
      return "All";
    }
  };

  // - Description list & search

  private static final Map<String, OlapPropertyDescription> descriptions = new HashMap<>();

  /**
   * Returns the map's values view directly, so it reflects the registry as it stands and iterates
   * in HashMap order rather than declaration order. The JVM completes the static block below
   * before any static method here runs, so the view is already filled when this is first called.
   */
  public static Collection<OlapPropertyDescription> getAllDescriptions() {
    return descriptions.values();
  }

  /**
   * Exact, case-sensitive lookup by description name. It returns null for a name that was never
   * registered, so callers must handle a missing property.
   */
  @Nullable
  public static OlapPropertyDescription getDescription(String name) {
    return descriptions.get(name);
  }

  static {
    // Runs once, during class initialization. Because static initializers run in textual order,
    // the descriptions map and the constants above are already assigned here; a description field
    // or the map moved below this block would be read as null. The utility receives the
    // description type and this class to select the static fields to register.
    List<Field> fields = CdClassUtils.getAllDeclaredStaticFields(OlapPropertyDescription.class, OlapPropertyDescriptions.class);
    for (Field field : fields) {
      try {
        // The repeat check uses the Java field name, while the map is keyed by getName(). Each
        // constructor string above equals its field name, so keeping new entries in that pattern
        // keeps the check and the keys aligned.
        if (descriptions.containsKey(field.getName())) {
          // CdProgrammingException is unchecked, since a static initializer cannot throw checked
          // exceptions. Throwing here aborts class initialization: the first access fails with
          // ExceptionInInitializerError and later accesses fail with NoClassDefFoundError.
          throw new CdProgrammingException("Duplicated property description name [" + field + "]");
        }
        // The field is static, so the receiver argument is null. The cast relies on the utility
        // returning only description-typed fields; any other type would raise ClassCastException
        // and fail initialization.
        OlapPropertyDescription description = (OlapPropertyDescription) field.get(null);
        // A later field whose getName() matches an earlier key would replace that earlier entry
        // here.
        descriptions.put(description.getName(), description);
      }
      catch (IllegalAccessException ex) {
        // The trace goes to standard error before rethrowing, so the cause is visible there as
        // well as being wrapped in the thrown exception.
        ex.printStackTrace(System.err);
        // The message names the field that could not be read. As with the duplicate case, this
        // makes the class fail to initialize.
        throw new CdProgrammingException("Field [" + field + "] error!", ex);
      }
    }
  }
}
