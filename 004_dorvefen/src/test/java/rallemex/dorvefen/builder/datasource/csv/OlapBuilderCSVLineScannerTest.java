package rallemex.dorvefen.builder.datasource.csv;

import org.junit.jupiter.api.Test;
import rallemex.common.utils.CdBufferedLineReader;

import java.io.BufferedReader;
import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class OlapBuilderCSVLineScannerTest {

	@Test
	void commentLinesAreSkipped() throws Exception {
		CdBufferedLineReader lines = new CdBufferedLineReader(new BufferedReader(new StringReader("# header note\nFR,10\n")), "t.csv");
		OlapBuilderCSVLineScanner scanner = new OlapBuilderCSVLineScanner("t.csv", lines, "#", ',', '"', '\\', false, true);

		assertArrayEquals(new String[] { "FR", "10" }, scanner.nextValues());
		assertNull(scanner.nextValues());
	}
}
