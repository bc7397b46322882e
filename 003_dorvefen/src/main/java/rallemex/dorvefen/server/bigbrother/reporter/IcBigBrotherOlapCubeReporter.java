/*
 * Collects monitoring counter samples and audit events and turns the samples into an in-memory
 * OLAP schema with one cube that the engine reloads on every timer tick. configure must run first,
 * because it sets the schema and cube names, the permission flag and the audit UIDs that init and
 * the add methods rely on. init then builds the schema: a table of counter definitions, a time
 * table, a counter facts table, the dimensions, the measures and an MDX script. It wraps the
 * schema in a monitoring factory and writes an XML copy of it. The add methods buffer counter
 * samples under a lock and pass audit records to the state manager. onTimerTick drains the buffer,
 * fills the time and fact tables, and submits a synchronous schema load.
 */
package rallemex.dorvefen.server.bigbrother.reporter;

import rallemex.common.utils.CdStringUtils;
import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.builder.OlapBuilderMetaInformationRepository;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderFacts;
import rallemex.dorvefen.builder.datasource.memory.OlapBuilderInMemoryBufferDataTable;
import rallemex.dorvefen.builder.datasource.memory.OlapBuilderInMemoryDataSource;
import rallemex.dorvefen.builder.datasource.memory.OlapBuilderInMemoryLineDataTable;
import rallemex.dorvefen.builder.factory.schema.OlapBuilderSchemaDefFactory;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.dorvefen.builder.model.impl.OlapBuilderCube;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataViewLinks;
import rallemex.dorvefen.builder.model.impl.OlapBuilderMeasure;
import rallemex.dorvefen.builder.model.impl.OlapBuilderProperty;
import rallemex.dorvefen.builder.model.impl.OlapBuilderSchema;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderAdvancedDimension;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderMultiLevelDimension;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderStatisticalDimension;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.embedded.DorveFenEngine;
import rallemex.dorvefen.embedded.DorveFenEngineUserHelper;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.enums.OlapIncrementalLoadStrategy;
import rallemex.dorvefen.enums.OlapMemberOrderByType;
import rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas.GwtLoadBigBrotherSchemaQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtSchemaLifeCycleReply;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtSchemaLoadStatus;
import rallemex.dorvefen.notification.OlapNotificationService;
import rallemex.dorvefen.olap.component.context.OlapMonitoringLoadContextLoggers;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.bigbrother.IcBigBrotherMgrConfiguration;
import rallemex.dorvefen.server.bigbrother.IcBigBrotherReporter;
import rallemex.dorvefen.server.bigbrother.counters.IcBigBrotherCounter;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

public class IcBigBrotherOlapCubeReporter implements IcBigBrotherReporter {
   /**
    * Used when configure gets no schemaName or an empty one; cube name falls back the same way
    * below.
    */
   private final String DEFAULT_SCHEMA_NAME = "$Monitoring";
   private final String DEFAULT_CUBE_NAME = "$Monitoring";

   /**
    * Guards the pending counter list and both audit UID counters and off flags, so add calls from
    * any thread and the swap in onTimerTick never interleave.
    */
   private final Object dataLOCK = new Object();
   /**
    * Holds the audit persistence; configure restores the last used UIDs from it and the add
    * methods hand it each audit record.
    */
   private final IcBigBrotherOlapCubeReporterStateManager auditStateManager = new IcBigBrotherOlapCubeReporterStateManager();
   private DorveFenEngine engine;
   private DorveFenEngineUserHelper engineUserSessionContext;
   private boolean useSchemasPerms;
   private String schemaName;
   private String cubeName;
   private OlapBuilderSchemaDefFactory factory;
   /**
    * Assigned inside createSchema, not the constructor, so it is null until init has run.
    */
   private OlapBuilderInMemoryBufferDataTable timeTable;
   @Nullable
   private OlapBuilderInMemoryBufferDataTable countersFactsTable;
   /**
    * Set in configure when no previous UID can be restored; while true, that audit kind is dropped
    * instead of recorded.
    */
   private boolean openReportAuditStateManagerOff;
   /**
    * Next UID to assign; post-incremented under dataLOCK so each open-report record gets a
    * distinct, increasing id.
    */
   private long openReportAuditUID;
   private boolean mdxExecutedAuditStateManagerOff;
   private long mdxExecutedAuditUID;
   @Nullable
   private List<IcBigBrotherCounterData> counterTableData;

   /**
    * Volatile and set last in init, so a timer thread that sees true also sees the factory and
    * tables built before it.
    */
   private volatile boolean init = false;

   public IcBigBrotherOlapCubeReporter() {
      openReportAuditStateManagerOff = false;
      mdxExecutedAuditStateManagerOff = false;
      openReportAuditUID = 0;
      mdxExecutedAuditUID = 0;
      useSchemasPerms = false;
   }

   @Override
   public void configure(@Nullable OlapNotificationService notificationService, Map<String, String> params) throws OlapConfigurationException {
      // Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes" turns
      // schema permissions off.
      final String useSchemasPerms_ = params.get("useSchemasPerms");
      if (CdStringUtils.isEmpty(useSchemasPerms_)) {
         this.useSchemasPerms = false;
      } else {
         this.useSchemasPerms = Boolean.valueOf(useSchemasPerms_);
      }

      schemaName = params.get("schemaName");
      if (CdStringUtils.isEmpty(schemaName)) {
         schemaName = DEFAULT_SCHEMA_NAME;
      }
      cubeName = params.get("cubeName");
      if (CdStringUtils.isEmpty(cubeName)) {
         cubeName = DEFAULT_CUBE_NAME;
      }

      // log
      String maxFileSize = params.get("maxFileSize");
      if (CdStringUtils.isEmpty(maxFileSize)) {
         maxFileSize = "2MB";
      }
      // maxBackupIndex must be present and numeric; otherwise Integer.parseInt throws
      // NumberFormatException and configure stops before the audit state is restored.
      final int maxBackupIndex = Integer.parseInt(params.get("maxBackupIndex"));
      // Multi-tenancy is on when the key is present at all, whatever its value.
      auditStateManager.configure(params.get("$dorveFen.withMultiTenant$") != null, params.get("$audit$"), maxFileSize, maxBackupIndex);

      openReportAuditStateManagerOff = false;
      // A restored value is the last UID used, so numbering resumes one past it: a restored 41
      // makes the next open-report record 42; -1 disables this audit kind and resets the counter
      // to 0.
      long uid = auditStateManager.restoreOpenReportAuditUID();
      if (uid != -1) {
         openReportAuditUID = uid + 1;
      } else {
         openReportAuditUID = 0;
         openReportAuditStateManagerOff = true;
      }
      mdxExecutedAuditStateManagerOff = false;
      // Same rule as the open-report UID, for executed MDX statements.
      uid = auditStateManager.restoreMdxExecutedAuditUID();
      if (uid != -1) {
         mdxExecutedAuditUID = uid + 1;
      } else {
         mdxExecutedAuditUID = 0;
         mdxExecutedAuditStateManagerOff = true;
      }
   }

   @Override
   public void init(@Nullable DorveFenServerApplicationContext applicationContext,
                    IcBigBrotherMgrConfiguration config,
                    DorveFenEngine engine,
                    List<IcBigBrotherCounter> beans,
                    boolean auditActivated) {
      this.engine = engine;
      // One session context is created here and reused for every schema load submitted from
      // onTimerTick.
      this.engineUserSessionContext = engine.createDorveFenUserSessionContext(OlapMonitoringLoadContextLoggers.INSTANCE);

      // createSchema reads schemaName and cubeName, so configure must already have run; the
      // anonymous subclass reports the schema as monitoring and reads useSchemasPerms at call
      // time.
      this.factory = new OlapBuilderSchemaDefFactory(createSchema(beans, auditActivated)) {
         @Override
         public boolean isMonitoring() {
            return true;
         }

         @Override
         public boolean isMonitoringUsingSchemaPerms() {
            return useSchemasPerms;
         }
      };

      // lets write the schema
      final OlapRuntimeContext rContext = OlapRuntimeContext.create(applicationContext.getOlapEngineApplicationContext());
      final File cubes = rContext.getDirectoriesResolved().getCubesDirectory();

      // lets create the xml for reference
      final String fileName = factory.getSchemaName() + " (internal XML definition)";
      factory.setXmlFile(new File(cubes, fileName));
      // If marshalling fails, generateXmlDefinition returns null and the factory keeps no XML
      // definition, but init still completes.
      final String definition = generateXmlDefinition(factory.getSchemaDefinition());
      if (definition != null) {
         factory.setXmlDefinition(definition);
      }
      init = true;
   }

   @Override
   public void shutdownNow() {
      auditStateManager.shutdownNow();
   }

   @Override
   public void onCounterAddStarted() {
   }

   @Override
   public void onCounterAddCompleted() {
   }

   @Override
   public void onAuditAddStarted() {
   }

   @Override
   public void onAuditAddCompleted() {
   }

   @Override
   public void addCounter(int beanIdx, LocalDateTime time, double min, double max, double avg, long count) {
      synchronized (dataLOCK) {
         // Only buffered here; nothing reaches the cube until the next onTimerTick drains the
         // list.
         final IcBigBrotherCounterData data = new IcBigBrotherCounterData(beanIdx, time, min, max, avg, count);
         if (counterTableData == null) {
            counterTableData = new ArrayList<IcBigBrotherCounterData>();
         }
         counterTableData.add(data);
      }
   }

   @Override
   public void addAuditOpenReport(LocalDateTime time, @Nullable String tenant, String user, String reportPath, String reportName) {
      synchronized (dataLOCK) {
         if (!openReportAuditStateManagerOff) {
            // The post-increment gives this record the current UID and advances the counter for
            // the next one, while still holding the lock.
            final IcBigBrotherAuditOpenReportData data = new IcBigBrotherAuditOpenReportData(openReportAuditUID++, time, tenant, user, reportPath, reportName);
            auditStateManager.addAuditOpenReport(data);
         }
      }
   }

   @Override
   public void addAuditMdxExecuted(LocalDateTime time, boolean fromCache, @Nullable String reportPath, @Nullable String tenant, String user, String schemaName, @Nullable String cubeName, String statement, long elapsedMS) {
      synchronized (dataLOCK) {
         if (!mdxExecutedAuditStateManagerOff) {
            // Elapsed time is stored in seconds: 1500 ms becomes 1.5.
            final IcBigBrotherAuditMdxExecutedData data = new IcBigBrotherAuditMdxExecutedData(mdxExecutedAuditUID++, time, fromCache, reportPath, tenant, user, schemaName, cubeName, statement, elapsedMS / 1000d);
            auditStateManager.addAuditMdxExecuted(data);
         }
      }
   }

   // --
   // -- Private methods
   // --

   private OlapBuilderSchema createSchema(List<IcBigBrotherCounter> beans, boolean auditActivated) {
      // Builds the whole monitoring model in one pass: data tables, dimensions, measures, facts,
      // cube and script. Many parts exist only when the bean list is non-empty.
      final OlapBuilderSchema schema = new OlapBuilderSchema(schemaName, "System cube for monitoring", "dorveFen", false, true);

      final OlapBuilderInMemoryDataSource ds = new OlapBuilderInMemoryDataSource("In Memory");
      // beans definitions
      final OlapBuilderInMemoryLineDataTable countersTable;
      if (!beans.isEmpty()) {
         // Counter definitions are written as comma-separated text with a header row and one row
         // per bean. The row position is the BeanIdx, so with two beans the rows start with 0 and
         // 1, and addCounter's beanIdx must use the same positions.
         final StringBuilder sb = new StringBuilder();
         sb.append("BeanIdx,Bean Group,Bean Name,Description").append('\n');
         for (int ii = 0, nn = beans.size(); ii < nn; ii++) {
            final IcBigBrotherCounter bean = beans.get(ii);
            sb.append(ii).append(",").
                    append(bean.getGroupName()).append(",").
                    append(bean.getBeanName()).append(",").
                    append(bean.getDescription()).append("\n");
         }
         countersTable = OlapBuilderInMemoryLineDataTable.__create(ds, "Measure beans", sb.toString(), ",");
         // Column 0 is typed INTEGER so that it joins with the integer beanIdx column of the
         // counter facts.
         OlapBuilderDataColumn idx = (OlapBuilderDataColumn) countersTable.getSelectedColumn(0);
         idx.setType(OlapBuilderInputType.INTEGER);
      } else {
         countersTable = null;
      }

      // time dimension
      final OlapBuilderDataColumn yearDayCol = new OlapBuilderDataColumn(OlapBuilderInputType.INTEGER, "", "year");
      final OlapBuilderDataColumn monthKey = new OlapBuilderDataColumn(OlapBuilderInputType.DATE, "", "monthKey");
      final OlapBuilderDataColumn monthDayCol = new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "", "month");
      final OlapBuilderDataColumn dateDayCol = new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "", "day");
      final OlapBuilderDataColumn dateHourCol = new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "", "hour");
      final OlapBuilderDataColumn date15MinCol = new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "", "15minutes");
      final OlapBuilderDataColumn dateTimeCol = new OlapBuilderDataColumn(OlapBuilderInputType.DATETIME, "", "dateTime");
      final OlapBuilderDataColumn dateTimeKeyCol = new OlapBuilderDataColumn(OlapBuilderInputType.DATETIME, "", "dateTimeKey");
      final OlapBuilderDataColumn dayofWeek = new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "", "dayofWeek");
      final OlapBuilderDataColumn dayofWeekKey = new OlapBuilderDataColumn(OlapBuilderInputType.INTEGER, "", "dayofWeekKey");
      final OlapBuilderDataColumn hourofWeek = new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "", "hourofWeek");
      final OlapBuilderDataColumn hourofWeekKey = new OlapBuilderDataColumn(OlapBuilderInputType.INTEGER, "", "hourofWeekKey");

      // The position of each column here fixes the index used by the sort in onTimerTick;
      // dateTimeKey is at index 7.
      timeTable = new OlapBuilderInMemoryBufferDataTable("Time-Information",
              new IOlapBuilderDataColumnDef[]{
                      yearDayCol, monthKey, monthDayCol, dateDayCol, dateHourCol, date15MinCol, dateTimeCol, dateTimeKeyCol,
                      dayofWeek, dayofWeekKey, hourofWeek, hourofWeekKey
              });

      // counters facts
      final OlapBuilderDataColumn counters_beanIdxCol = new OlapBuilderDataColumn(OlapBuilderInputType.INTEGER, "", "beanIdx");
      final OlapBuilderDataColumn counters_dateHourCol = new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "", "hour");
      final OlapBuilderDataColumn counters_dateTimeKeyCol = new OlapBuilderDataColumn(OlapBuilderInputType.DATETIME, "", "dateTimeKey");
      final OlapBuilderDataColumn counters_minCol = new OlapBuilderDataColumn(OlapBuilderInputType.DOUBLE, "", "min");
      final OlapBuilderDataColumn counters_maxCol = new OlapBuilderDataColumn(OlapBuilderInputType.DOUBLE, "", "max");
      final OlapBuilderDataColumn counters_avgCol = new OlapBuilderDataColumn(OlapBuilderInputType.DOUBLE, "", "avg");
      final OlapBuilderDataColumn counters_countCol = new OlapBuilderDataColumn(OlapBuilderInputType.INTEGER, "", "count");

      if (!beans.isEmpty()) {
         // Created only when there are beans; otherwise no counter facts, measures or script
         // exist, and onTimerTick skips the fact rows.
         countersFactsTable = new OlapBuilderInMemoryBufferDataTable("Counters-Facts",
                 new IOlapBuilderDataColumnDef[]{
                         counters_beanIdxCol, counters_dateHourCol, counters_dateTimeKeyCol, counters_minCol, counters_maxCol, counters_avgCol, counters_countCol
                 });
      }

      // audit facts
      final OlapBuilderDataColumn audit_hourCol = new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "", "hour");
      final OlapBuilderDataColumn audit_dateTimeKeyCol = new OlapBuilderDataColumn(OlapBuilderInputType.DATETIME, "", "dateTimeKey");
      final OlapBuilderDataColumn audit_userNameCol = new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "", "userName");
      final OlapBuilderDataColumn audit_reportNameCol = new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "", "reportName");
      final OlapBuilderDataColumn audit_openReportCountCol = new OlapBuilderDataColumn(OlapBuilderInputType.INTEGER, "", "open-report-count");

      ds.link(timeTable);
      if (countersFactsTable != null) {
         ds.link(countersFactsTable);
      }
      if (countersTable != null) {
         // The bean table never changes after creation, while the time and fact tables are
         // refilled from scratch on each tick, which matches their full-reload strategy.
         countersTable.setIncrementalLoadStrategy(OlapIncrementalLoadStrategy.NO_UPDATE);
      }
      timeTable.setIncrementalLoadStrategy(OlapIncrementalLoadStrategy.FULL_RELOAD);
      if (countersFactsTable != null) {
         countersFactsTable.setIncrementalLoadStrategy(OlapIncrementalLoadStrategy.FULL_RELOAD);
      }

      schema.addDataSource(ds);

      OlapBuilderMultiLevelDimension countersDimension = null;
      if (!beans.isEmpty()) {
         // Leaf members are named by bean name (column 2) and keyed by BeanIdx (column 0). Their
         // parent is the bean group (column 1), and the description (column 3) becomes the
         // Synopsis property.
         final OlapBuilderHierarchyLevel counterLeafLevel = new OlapBuilderHierarchyLevel("Counter L", countersTable.getSelectedColumn(2), countersTable.getSelectedColumn(0));
         final OlapBuilderHierarchyLevel counterGroupLevel = new OlapBuilderHierarchyLevel("Counter Group L", countersTable.getSelectedColumn(1));
         counterLeafLevel.addProperty(new OlapBuilderProperty("Synopsis", countersTable.getSelectedColumn(3)));

         countersDimension = createMultiLevelDimension(countersTable, "Counter", OlapBuilderAllLevelParsedDefinition.UNDEFINED, counterGroupLevel, counterLeafLevel);
         schema.addDimension(countersDimension);
      }

      final OlapBuilderHierarchyLevel yearDay = new OlapBuilderHierarchyLevel("Year L", yearDayCol);
      yearDay.setDoNotValidateEmptyLevel(true);
      // Months are ordered by the DATE key instead of the month string, so they sort by date
      // rather than by their text.
      final OlapBuilderHierarchyLevel monthDay = new OlapBuilderHierarchyLevel("Month L", monthDayCol, monthKey);
      monthDay.setOrderMembersByType(OlapMemberOrderByType.BY_KEY);
      monthDay.setDoNotValidateEmptyLevel(true);
      final OlapBuilderHierarchyLevel timeDay = new OlapBuilderHierarchyLevel("Day L", dateDayCol);
      timeDay.setDoNotValidateEmptyLevel(true);
      final OlapBuilderHierarchyLevel timeHour = new OlapBuilderHierarchyLevel("Hour L", dateHourCol);
      timeHour.setDoNotValidateEmptyLevel(true);
      final OlapBuilderHierarchyLevel time15M = new OlapBuilderHierarchyLevel("15Min L", date15MinCol);
      time15M.setDoNotValidateEmptyLevel(true);
      final OlapBuilderHierarchyLevel timeDateTime = new OlapBuilderHierarchyLevel("DateTime L", dateTimeCol, dateTimeKeyCol);
      timeDateTime.setDoNotValidateEmptyLevel(true);
      // Levels are given top to leaf: Year, Month, Day, Hour, 15 minutes, DateTime, with DateTime
      // keyed by dateTimeKey, the column the facts link on.
      final OlapBuilderMultiLevelDimension timeDimension = createMultiLevelDimension(timeTable, "Time",
              OlapBuilderAllLevelParsedDefinition.create("All L", "ALL"),
              yearDay, monthDay, timeDay, timeHour, time15M, timeDateTime);

      // Day of week and hour of week are extra hierarchies on the same Time dimension, each
      // ordered by its integer key column so members follow calendar order.
      OlapBuilderHierarchyLevel weekDayLevel = new OlapBuilderHierarchyLevel("DateTime L", dayofWeek, dayofWeekKey);
      weekDayLevel.setDoNotValidateEmptyLevel(true);
      weekDayLevel.setOrderMembersByType(OlapMemberOrderByType.BY_KEY);
      OlapBuilderMultiLevelHierarchy weekDayHierarchy = new OlapBuilderMultiLevelHierarchy("Day of Week", false,
              OlapBuilderAllLevelParsedDefinition.create("All L", "All Week Days"),
              weekDayLevel);
      timeDimension.addHierarchy(weekDayHierarchy);

      OlapBuilderHierarchyLevel hourLevel = new OlapBuilderHierarchyLevel("DateTime L", hourofWeek, hourofWeekKey);
      hourLevel.setDoNotValidateEmptyLevel(true);
      hourLevel.setOrderMembersByType(OlapMemberOrderByType.BY_KEY);
      OlapBuilderMultiLevelHierarchy hourODayHierarchy = new OlapBuilderMultiLevelHierarchy("Hour of Day", false,
              OlapBuilderAllLevelParsedDefinition.create("All L", "All Hours"),
              hourLevel);
      timeDimension.addHierarchy(hourODayHierarchy);


      schema.addDimension(timeDimension);

      // A separate Hour dimension over the same hour column; the facts link to it by the hour
      // string, so it slices independently of the Time hierarchy.
      final OlapBuilderHierarchyLevel timeHour1 = new OlapBuilderHierarchyLevel("Hour Level", dateHourCol);
      timeHour1.setDoNotValidateEmptyLevel(true);
      final OlapBuilderMultiLevelDimension timeHourDimension = createMultiLevelDimension(timeTable, "Hour",
              OlapBuilderAllLevelParsedDefinition.create("All L", "ALL"),
              timeHour1);
      schema.addDimension(timeHourDimension);

      if (!beans.isEmpty()) {
         // statistics
         schema.addDimension(new OlapBuilderStatisticalDimension("Stats", "default", new String[]{
                 "Stats"
         }));
      }

      // user dimension
      final OlapBuilderMultiLevelDimension userDimension = null;

      // report dimension
      final OlapBuilderAdvancedDimension reportDimension = null;

      // measures

      final List<IOlapBuilderMeasureDef> countersMeasures = new ArrayList<IOlapBuilderMeasureDef>();

      if (!beans.isEmpty()) {
         // Min and Max keep the extremes, Avg uses the AVG_LEAVES aggregation, and Count sums
         // sample counts across rows.
         countersMeasures.add(new OlapBuilderMeasure("Min", OlapAggregationType.MIN, counters_minCol));
         countersMeasures.add(new OlapBuilderMeasure("Max", OlapAggregationType.MAX, counters_maxCol));
         countersMeasures.add(new OlapBuilderMeasure("Avg", OlapAggregationType.AVG_LEAVES, counters_avgCol));
         countersMeasures.add(new OlapBuilderMeasure("Count", OlapAggregationType.SUM, counters_countCol));
      }
      final OlapBuilderFacts countersFacts;
      if (!beans.isEmpty()) {
         // counters links
         countersFacts = new OlapBuilderFacts("default", countersFactsTable, countersMeasures, false);
         countersFacts.addLink(countersDimension, new OlapBuilderDataViewLinks(countersTable.getSelectedColumn(0), counters_beanIdxCol));
         countersFacts.addLink(timeDimension, new OlapBuilderDataViewLinks(dateTimeKeyCol, counters_dateTimeKeyCol));
         countersFacts.addLink(timeHourDimension, new OlapBuilderDataViewLinks(dateHourCol, counters_dateHourCol));
      } else {
         countersFacts = null;
      }

      OlapBuilderFacts auditFacts = null;

      final List<IOlapBuilderBaseFactsDef> facts = new ArrayList<IOlapBuilderBaseFactsDef>();
      if (countersFacts != null) {
         facts.add(countersFacts);
      }
      if (auditFacts != null) {
         facts.add(auditFacts);
      }
      // With no beans the facts list is empty, so the cube is created without facts.
      schema.addCube(new OlapBuilderCube(cubeName, "dorveFen system monitoring", facts, new ArrayList()));

      final StringBuilder builder = new StringBuilder();
      // The script is built only with beans; when the builder stays empty, no script is set on the
      // schema.
      if (!beans.isEmpty()) {
         createScript(builder, beans, auditActivated);
      }
      if (auditActivated && auditFacts != null) {
         // This script uses Report and User dimensions and an Open Report Count measure, so it is
         // only added when the audit facts that carry them are part of the schema.
         builder.append("\n\n" +
                 "create MEMBER [Measures].[Unique Reports Count] as Count(NonEmpty( [Report].[Report Path Name].[Report Path Name L], [Measures].[Open Report Count] ))\n" +
                 "create MEMBER [Measures].[Unique Report Users Count] as Count(NonEmpty( [User].[User].[User L], [Measures].[Open Report Count] ))");
      }
      if (builder.length() > 0) {
         schema.setScript(builder.toString());
      }
      return schema;
   }

   /**
    * Appends helper functions, one calculated measure per bean and the Stats members to the given
    * builder. The calculated members rely on the Counter dimension, the Stats dimension and the
    * Min, Max, Avg and Count measures built in createSchema.
    */
   private StringBuilder createScript(StringBuilder builder, List<IcBigBrotherCounter> beans, boolean auditActivated) {

      // The percent helpers return null when the divisor is null or zero: percentV(3, 4) is 0.75,
      // percentV(3, 0) is null, and percentDiffV(3, 4) is 0.25.
      builder.append("\n" +
              "  CREATE FUNCTION percentV(a_,b_) AS IIF( b_ is NULL or b_ = 0.0, null, a_/b_)\n" +
              "  CREATE FUNCTION percent(a_,b_) AS percentV( a_.value, b_.value)\n" +
              "  CREATE FUNCTION percentDiffV(a_,b_) AS IIF( b_ is NULL or b_ = 0.0, null, 1.0 - (a_/b_) )\n" +
              "  CREATE FUNCTION percentDiff(a_,b_) AS percentDiffV( a_.value, b_.value)\n" +
              "\n");

      for (IcBigBrotherCounter bean : beans) {
         final String name = bean.getBeanName();
         String measure;

         // Incremental counters show the spread of the default measure over the slice (the Stats
         // Diff member); every other type shows Avg.
         if (bean.getValueType() == IcBigBrotherCounter.Type.INCREMENTAL) {
            measure = "[Measures].defaultmember,[Stats].[Stats].[Diff]";
         } else {
            measure = "[Measures].[Avg]";
         }
         // For a non-incremental bean named Heap this emits "create MEMBER [Measures].[Heap] AS
         // ([Measures].[Avg],[Counter].[Counter].[Heap]), " followed by the bean's MDX format.
         // Bean names are inserted as-is inside the brackets.
         builder.append("create MEMBER [Measures].[").append(name).append("] AS (").append(measure).append(",[Counter].[Counter].[").append(name).append("]), ").append(bean.getMDXFormat()).append("\n");
      }

      // Sum is Avg times Count, so an average of 2.5 over 4 samples gives 10. Diff is Max minus
      // Min. Diff % is 1 - Min/Max, so max 10 and min 4 give 0.6.
      builder.append("\n" +
              "create MEMBER [Stats].[Stats].[Avg] AS ([Stats].[Stats].default,[Measures].[Avg])\n" +
              "create MEMBER [Stats].[Stats].[Min] AS ([Stats].[Stats].default,[Measures].[Min])\n" +
              "create MEMBER [Stats].[Stats].[Max] AS ([Stats].[Stats].default,[Measures].[Max])\n" +
              "create MEMBER [Stats].[Stats].[Sum] AS ([Stats].[Stats].default,[Measures].[Avg])*([Stats].[Stats].default,[Measures].[Count])\n" +
              "create MEMBER [Stats].[Stats].[Diff] AS ([Stats].[Stats].default,[Measures].[Max])-([Stats].[Stats].default,[Measures].[Min])\n" +
              "create MEMBER [Stats].[Stats].[Diff %] AS percentDiff( ([Stats].[Stats].default,[Measures].[Max]),([Stats].[Stats].default,[Measures].[Min]) )\n" +
              "");

      return builder;
   }

   /**
    * Wraps the given levels, from top to leaf, in one hierarchy named like the dimension, and
    * binds the dimension to the table its level columns belong to.
    */
   private OlapBuilderMultiLevelDimension createMultiLevelDimension(OlapBuilderBaseDataTable table, String name, OlapBuilderAllLevelParsedDefinition allLevel, OlapBuilderHierarchyLevel... level) {

      final OlapBuilderMultiLevelHierarchy hier = new OlapBuilderMultiLevelHierarchy(name, true, allLevel, level);
      final OlapBuilderMultiLevelDimension dimension = new OlapBuilderMultiLevelDimension();
      dimension.setDataView(table);
      dimension.setName(name);
      dimension.addHierarchy(hier);

      return dimension;
   }

   @Nullable
   private String generateXmlDefinition(OlapBuilderSchema olapSchema) {
      String definition = null;
      try {
         // A plain factory over the same schema is used for marshalling, with the persistent
         // classes of the meta-information repository as the binding context.
         final OlapBuilderSchemaDefFactory factory = new OlapBuilderSchemaDefFactory(olapSchema);
         final OlapBuilderMetaInformationRepository repository = new OlapBuilderMetaInformationRepository();
         final Class<?>[] persistentClasses = repository.getPersistentClasses();

         final StringWriter writer = new StringWriter();
         CdXmlUtils.marshall(writer, factory, persistentClasses);
         writer.flush();
         definition = writer.toString();
      } catch (Exception ex) {
         // Any failure is logged as a warning and leads to a null return instead of an exception.
         OlapLoggers.BIG_BROTHER.warn("[monitoring] could not generate the schema XML definition of the cube reporter", ex);
      }
      return definition;
   }

   @Override
   public void onTimerTick() {
      // Timer ticks that arrive before init has finished are ignored.
      if (!init) {
         // not yet ready
         return;
      }

      List<IcBigBrotherCounterData> counterTableData;
      // The pending list is swapped out under the lock and replaced by null, so samples added
      // during the load go into a new list for the next tick; each tick loads only the samples
      // gathered since the previous one.
      synchronized (dataLOCK) {
         counterTableData = this.counterTableData != null ? this.counterTableData : new ArrayList<IcBigBrotherCounterData>();
         this.counterTableData = null;
      }

      // Both buffers are cleared before refilling, so rows from an earlier tick are never loaded
      // twice.
      timeTable.resetData();
      if (countersFactsTable != null) {
         countersFactsTable.resetData();
      }

      final List<Comparable[]> mergedTimeTableData = new ArrayList<Comparable[]>();
      if (countersFactsTable != null) {
         for (IcBigBrotherCounterData data : counterTableData) {
            // Each sample yields one time row and one fact row, and the fact row is built from
            // that same time row so their keys match; identical timestamps give duplicate time
            // rows.
            final Comparable[] timeValues = data.createTimeValues();
            final Comparable[] counterValues = data.createCounterValues(timeValues);

            mergedTimeTableData.add(timeValues);
            countersFactsTable.addRow(counterValues);
         }
      }

      // sort the time rows by their date time key
      Collections.sort(mergedTimeTableData, new Comparator<Comparable[]>() {
         @Override
         public int compare(Comparable[] o1, Comparable[] o2) {
            final Comparable left = o1[7]; // date time key
            final Comparable right = o2[7];
            final int c = left.compareTo(right);
            return c;
         }
      });

      for (Comparable[] data : mergedTimeTableData) {
         timeTable.addRow(data);
      }
      final GwtLoadBigBrotherSchemaQuery query = new GwtLoadBigBrotherSchemaQuery(factory);
      final long start = System.currentTimeMillis();
      // Blocks until the engine has processed the load request, and the reply is cast to the
      // schema life-cycle reply type.
      final GwtSchemaLifeCycleReply reply = (GwtSchemaLifeCycleReply) engine.submitAndWaitGwtRequestEx(query, engineUserSessionContext);
      final GwtSchemaLoadStatus status = reply.getStatus();

      // Both a full load and an incremental load count as success; success is logged only with its
      // duration at debug level, and any other status is logged as an error.
      if (status == GwtSchemaLoadStatus.LOADED || status == GwtSchemaLoadStatus.INCREMENTAL_LOADED) {
         if (OlapLoggers.BIG_BROTHER.isDebugEnabled()) {
            OlapLoggers.BIG_BROTHER.debug("[monitoring] monitoring schema (" + schemaName + ") refreshed: " + ((System.currentTimeMillis() - start) / 1000.) + " s.");
         }
      } else {
         OlapLoggers.BIG_BROTHER.error("[monitoring] monitoring schema (" + schemaName + ") cannot be loaded (see previously reported error)");
      }
      // The buffers are emptied after the load, so they hold no rows between ticks.
      timeTable.resetData();
      if (countersFactsTable != null) {
         countersFactsTable.resetData();
      }
   }
}
