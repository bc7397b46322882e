package rallemex.dorvefen.server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtSchemaLoadStatus;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenScheduler;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerJob;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A schema scheduler definition (load the Sales schema once) is imported, parsed and fires.
 */
@ExtendWith(DorveFenServerFixture.Shutdown.class)
class DorveFenSchedulerTest {

	/**
	 * A one-shot job with zero delay fires right after import; the test waits for it to finish.
	 */
	@Test
	void loadSchemaJobIsParsedAndFires() throws Exception {
		final DorveFenServerFixture fixture = DorveFenServerFixture.get();
		// The job loads the fixture's own schema file, by absolute path.
		final String xml = "<schedulerDefinition><jobs><loadSchema>" +
				"<uuid>job-sales</uuid><description>reload Sales</description>" +
				"<once><delay>0</delay><timeUnit>MILLISECONDS</timeUnit></once>" +
				"<schemaFactoryFileName>" + fixture.schemaFile.getAbsolutePath() + "</schemaFactoryFileName>" +
				"</loadSchema></jobs></schedulerDefinition>";

		final DorveFenScheduler scheduler = fixture.engine.getScheduler(DorveFenSchedulerKind.SCHEMAS);
		final OlapRuntimeContext context = OlapRuntimeContext.create(fixture.engine.getOlapEngineApplicationContext());
		scheduler.importAndScheduleDefinition(context, null, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

		final List<DorveFenSchedulerJobDefinition> definitions = scheduler.getScheduleJobDefinitions(context);
		assertEquals(1, definitions.size());
		assertEquals("job-sales", definitions.get(0).getUuid());

		final DorveFenSchedulerJob job = scheduler.getScheduledJob(context, "job-sales");
		assertNotNull(job);
		// Waits at most 60 seconds, checking every 50 ms. The loop ends only once a load status is
		// set and the job is done.
		final long end = System.currentTimeMillis() + 60_000;
		while (job.getLatestLoadStatus() == null || !job.isDone()) {
			assertTrue(System.currentTimeMillis() < end, "the job did not fire");
			Thread.sleep(50);
		}
		assertTrue(job.getErrors().isEmpty(), String.valueOf(job.getErrors()));
		assertEquals(GwtSchemaLoadStatus.LOADED, job.getLatestLoadStatus());
		assertTrue(!job.isOnError(), "job on error");
	}

	/**
	 * The one-hour delay keeps the alert from firing during the test; the bad address is already
	 * reported right after the import.
	 */
	@Test
	void alertWithInvalidAddressIsReportedOnce() throws Exception {
		final DorveFenServerFixture fixture = DorveFenServerFixture.get();
		final String xml = "<schedulerDefinition><jobs><alert>" +
				"<uuid>alert-bad-address</uuid>" +
				"<once><delay>1</delay><timeUnit>HOURS</timeUnit></once>" +
				"<schemaName>Sales</schemaName><alertName>low sales</alertName>" +
				"<alertStatement>SELECT [Measures].[Amount] ON 0 FROM [Sales]</alertStatement>" +
				"<toAddresses>bob@@example..com</toAddresses><subject>s</subject><body>b</body>" +
				"</alert></jobs></schedulerDefinition>";

		final DorveFenScheduler scheduler = fixture.engine.getScheduler(DorveFenSchedulerKind.ALERTS);
		final OlapRuntimeContext context = OlapRuntimeContext.create(fixture.engine.getOlapEngineApplicationContext());
		scheduler.importAndScheduleDefinition(context, null, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

		try {
			final DorveFenSchedulerJob job = scheduler.getScheduledJob(context, "alert-bad-address");
			assertNotNull(job);
			// Exactly one error code, so the invalid address is not reported twice.
			final List<String> codes = job.getErrors().stream().map(error -> error.getCode().getValue()).toList();
			assertEquals(List.of("SCHEDULER_ALERT_INVALID_TO_ADDRESSES"), codes);
		} finally {
			// Deleted in finally so the hour-long job does not stay scheduled on the shared
			// engine.
			scheduler.deleteJobDefinitionX(context, DorveFenServerFixture.USER, null, "alert-bad-address");
		}
	}
}
