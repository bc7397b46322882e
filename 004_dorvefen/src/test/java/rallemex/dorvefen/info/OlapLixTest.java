package rallemex.dorvefen.info;

import org.junit.jupiter.api.Test;
import rallemex.common.exception.CdFatalErrorHandler;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.de.schlichtherle.util.ObfuscatedString;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The licence as the server sets it up: no file is accepted, and the missing-licence content then
 * used answers as unlicensed.
 */
class OlapLixTest {

	@Test
	void verifierAcceptsNoFileAndReportsTheFatalError() throws Exception {
		final File lix = Files.createTempFile("dorveFen-", ".lic").toFile();
		lix.deleteOnExit();
		Files.writeString(lix.toPath(), "any content");
		final List<Throwable> errors = new ArrayList<>();
		final CdFatalErrorHandler handler = new CdFatalErrorHandler(false) {
			@Override
			public void handle(Throwable error, int exitCode) {
				errors.add(error);
			}
		};
		assertNull(OlapLixVerifier.verify(handler, lix, false));
		assertEquals(1, errors.size());
		assertEquals(lix, OlapLixVerifier.file());
		assertNull(OlapLixVerifier.verifyOnChange(lix, false));
	}

	@Test
	void missingContentIsUnlicensed() {
		final OlapMissingLixContent lix = OlapMissingLixContent.instance();
		assertTrue(lix.isMissing());
		assertFalse(lix.hasExpired());
		assertFalse(lix.isPayingLicense());
		assertFalse(lix.isResultCacheAvailable());
		assertFalse(lix.isTimeoutAvailable());
		assertFalse(lix.isSimultaneousMdxQueryAvailable());
		assertFalse(lix.isMultithreadedMdxQueryAvailable());
		assertFalse(lix.isBackupAvailable());
		assertFalse(lix.isMultiTenantAvailable());
		assertFalse(lix.isIncrLoadAvailable());
		assertEquals(0, lix.getUserLimit());
		assertEquals(0, lix.getMemoryLimit());
		assertEquals(0, lix.getIncrLoadCountPerDayLimit());
	}

	@Test
	void missingContentInfosAsLoggedAtStartup() {
		// DorveFenServer logs these infos for the content it runs with, the missing one included
		final Map<String, String> infos = OlapLixVerifier.createInfos(OlapBabylonService.ENGLISH, OlapMissingLixContent.instance());
		assertFalse(infos.isEmpty());
		assertTrue(infos.containsValue("0"));
	}

	@Test
	void obfuscatedStringIsStableAndNotTheHiddenText() {
		final long[] numbers = {5260799162345352525L, -1163542563359747587L, -7409976932704069521L};
		final String text = new ObfuscatedString(numbers).toString();
		assertEquals(text, new ObfuscatedString(numbers.clone()).toString());
		assertTrue(text.matches("obf-[0-9a-f]{16}"), text);
		assertNotEquals(text, new ObfuscatedString(new long[]{numbers[0], numbers[1]}).toString());
		assertEquals(OlapLixContent.TYPE_COMMUNITY, text);
		assertNotEquals(OlapLixContent.TYPE_COMMUNITY, OlapLixContent.TYPE_ENTERPRISE);
	}
}
