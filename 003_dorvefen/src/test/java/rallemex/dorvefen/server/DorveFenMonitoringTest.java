package rallemex.dorvefen.server;

import jakarta.xml.bind.JAXBContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import rallemex.dorvefen.embedded.DorveFenEngine;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.bigbrother.IcBigBrotherCounterFactory;
import rallemex.dorvefen.server.bigbrother.IcBigBrotherMgr;
import rallemex.dorvefen.server.bigbrother.IcBigBrotherMgrConfigurations;
import rallemex.dorvefen.server.bigbrother.reporter.IcBigBrotherOlapCubeReporterStateManager;
import rallemex.dorvefen.server.request.executor.DorveFenServerTaskExecutor;

import java.io.File;
import java.io.StringReader;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The monitoring as the server starts it once its licence allows it (DorveFenAbstractMasterEngine):
 * a configuration with an audit filter and the cube reporter, the counters of the server sampled
 * each second and reported each two seconds. An MDX query through GVI adds its line to the MDX
 * audit file; the counters cube loads, answers an MDX query on the counters and is loaded again
 * at the end of the next window.
 */
@ExtendWith(DorveFenServerFixture.Shutdown.class)
class DorveFenMonitoringTest {

	/**
	 * Samples every second from the start and reports every 2 seconds, so the counters cube exists
	 * within a few seconds. The * filters keep every counter and every audit line.
	 */
	private static final String MONITORING = "<monitoringConfigurations><monitoringConfiguration>"
			+ "<activated>true</activated><counterFilter>*</counterFilter><auditFilter>*</auditFilter>"
			+ "<initialMonitorBeansDelaySec>0</initialMonitorBeansDelaySec><monitorBeansEachSec>1</monitorBeansEachSec><reportingWindowSec>2</reportingWindowSec>"
			+ "<reporters><reporter><className>rallemex.dorvefen.server.bigbrother.reporter.IcBigBrotherOlapCubeReporter</className>"
			+ "<param><name>maxBackupIndex</name><value>3</value></param></reporter></reporters>"
			+ "</monitoringConfiguration></monitoringConfigurations>";

	@Test
	void mdxAuditedAndCountersCubeQueried() throws Exception {
		final DorveFenServerFixture fixture = DorveFenServerFixture.get();
		final DorveFenEngine engine = fixture.engine;
		// Unmarshalled with JAXB from the XML above, then validated against the engine runtime
		// before the manager is built from it.
		final IcBigBrotherMgrConfigurations configurations = (IcBigBrotherMgrConfigurations) JAXBContext.newInstance(IcBigBrotherMgrConfigurations.class)
				.createUnmarshaller().unmarshal(new StringReader(MONITORING));
		configurations.validate(engine.getRuntime());
		// The counters sampled: request status, a server task executor, the MDX executors and the
		// builder table pool. They are set up before the manager starts.
		IcBigBrotherCounterFactory.setupExtraCollectors(IcBigBrotherCounterFactory.createCounters(engine.getRequestStatusManager(),
				new DorveFenServerTaskExecutor(engine.getOlapEngineComponent().getConfiguration(), engine.getRequestStatusManager()),
				engine.getOlapEngineApplicationContext().getMdxExecutorsManager(), engine.getOlapEngineComponent().getBuilderTableExecutorPool(), null));
		final IcBigBrotherMgr monitoring = new IcBigBrotherMgr(engine, configurations.getConfigurations());
		monitoring.start();
		try {
			final String mdx = "SELECT [Measures].[Amount] ON 0 FROM [Sales]";
			final HttpResponse<String> sales = fixture.gvi(DorveFenServerFixture.USER, DorveFenServerFixture.PASSWORD,
					"action", "executeMdx", "schema", DorveFenServerFixture.SCHEMA, "mdx", mdx);
			assertTrue(sales.body().contains("\"status\":\"ok\""), sales.body());
			// Read right after the GVI reply; the audit line is expected to be written by then.
			final File audit = new File(engine.getDirectories().getAuditDirectory__(), IcBigBrotherOlapCubeReporterStateManager.MDX_EXECUTED_FILE);
			final String lines = Files.readString(audit.toPath(), StandardCharsets.UTF_8);
			// user, not from the cache, no report, schema, cube ... statement
			assertTrue(lines.contains(",alice,false,,Sales,Sales,"), lines);
			assertTrue(lines.contains(mdx), lines);

			// the cube is loaded at the end of each reporting window
			HttpResponse<String> counters = null;
			// Up to 30 tries, one second apart. $Monitoring exists only once the first reporting
			// window ends, and the queries fail until then.
			for (int ii = 0; ii < 30; ii++) {
				Thread.sleep(1000);
				counters = fixture.gvi(DorveFenServerFixture.USER, DorveFenServerFixture.PASSWORD, "action", "executeMdx", "schema", "$Monitoring",
						"mdx", "SELECT {[Measures].[Count],[Measures].[Max]} ON 0, [Counter].[Counter].[Counter L].Members ON 1 FROM [$Monitoring]");
				if (counters.body().contains("\"status\":\"ok\"")) {
					break;
				}
			}
			// After 30 tries without ok, counters holds the last failed reply, shown as the
			// message.
			assertTrue(counters.body().contains("\"status\":\"ok\""), counters.body());
			assertTrue(counters.body().contains("Active Requests") && counters.body().contains("Threads"), counters.body());
			// values without naming the default member of Stats (a dimension without facts link)
			assertFalse(counters.body().contains("{\"v\":null}"), counters.body());

			// a reporting window later the cube is loaded again (its script creates functions)
			final OlapSchema first = monitoringSchema(fixture);
			// Up to 10 more seconds for a new schema instance; a reload is detected by identity,
			// not content.
			for (int ii = 0; ii < 10 && monitoringSchema(fixture) == first; ii++) {
				Thread.sleep(1000);
			}
			assertNotSame(first, monitoringSchema(fixture));
		} finally {
			// Stops the sampling, then unloads $Monitoring so other tests on the shared engine do
			// not see it.
			monitoring.shutdownNow();
			new OlapLoadSchemaHelper(fixture.newRequestContext()).unloadSchema("$Monitoring", -1, -1);
		}
	}

	/**
	 * Looks the schema up on each call, so a reload shows as a different instance.
	 */
	private static OlapSchema monitoringSchema(DorveFenServerFixture fixture) {
		return fixture.engine.getOlapEngineComponent().getAuthorizedSchema(fixture.newRequestContext(), DorveFenSchemaAccessLockMode.NONE, "$Monitoring");
	}
}
