package rallemex.dorvefen.plugin;

import org.junit.jupiter.api.Test;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.result.OlapResCell;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

class ProbeTmpTest {
	static final String C = "[Geo].[Geo].[City].AllMembers";
	static final String[] EXPRS = {
		"Vector(" + C + ", [Measures].[Amount])",
		"VectorN(2, 5, 10)",
		"VectorS('a', 'b')",
		"Median(Vector(" + C + ", [Measures].[Amount]))",
		"Sum(VectorN(1,2,3))",
		"WAvg(" + C + ", [Measures].[Amount], [Measures].[Amount])",
		"HVaR(" + C + ", [Measures].[Amount])",
		"DistributionRank(" + C + ", [Measures].[Amount], 20)",
		"DistributionFlat(" + C + ", [Measures].[Amount], 20)",
		"Prod(" + C + ", [Measures].[Amount])",
		"MinusN(5, NULL)",
		"PercN(5, 20)",
		"Percentile(" + C + ", [Measures].[Amount], 100)",
		"LookupByName([Geo].[Geo].[Europe], 'Paris').Name",
		"LookupByKey([Geo].[Geo].[City], 'NYC').Name",
		"LookupByKey([Geo].[Geo], 'Lima').Name",
		"LastLevel([Geo].[Geo]).Name",
		"StringToDate('01/02/2020', 'dd/MM/yyyy')",
		"Percentile(" + C + ", [Measures].[Amount], 'abc')",
		"Percentile(" + C + ", [Measures].[Amount])",
		"Range(" + C + ", 1, 2)",
		"LookupByKey(1, 'NYC')",
		"Vector(" + C + ", 'a')",
		"VectorN('a')",
		"Matrix(" + C + ", [Geo].[Region].[Region].AllMembers, [Measures].[Amount])",
		"J.Math.abs(-3)",
	};
	static final String[] SETS = {
		"Range(" + C + ", [Geo].[Geo].[Europe].[Berlin], NULL)",
		"LookupByKeys([Geo].[Geo].[City], 'NYC', 'Paris')",
		"Replicate([Geo].[Geo].[America].[Lima], 2)",
		"UpperCrossjoin([Geo].[Region].[Region].AllMembers)",
		"LookupByKey([Geo].[Geo].[City], {[Geo].[Geo].[Europe].[Paris], [Geo].[Geo].[America].[Lima]})",
		"NeutralElement()",
	};

	@Test
	void probe() throws Exception {
		OlapPluginMdxFunctionsTest.loadPlugin();
		for (String e : EXPRS) {
			try {
				OlapResStatementDataSet r = OlapPluginMdxFunctionsTest.run("WITH MEMBER [Measures].[x] AS " + e + "\nSELECT [Measures].[x] ON 0 FROM [Sales]");
				if (r.isError()) { System.out.println("PROBE " + e + " => STMT ERROR " + r.getException()); continue; }
				OlapResCell cell = ((OlapResSelectStatementDataSet) r).getCells().getCell(0);
				OlapScalarEntity v = cell.getRequestPropertyValue(OlapIntrinsicCellProperties.VALUE);
				System.out.println("PROBE " + e + " => " + (v == null ? null : v.getClass().getSimpleName() + " " + v.asString()));
			} catch (Throwable t) { System.out.println("PROBE " + e + " => THROWN " + t); t.printStackTrace(System.out); }
		}
		for (String s : SETS) {
			try {
				OlapResStatementDataSet r = OlapPluginMdxFunctionsTest.run("SELECT [Measures].[Amount] ON 0, " + s + " ON 1 FROM [Sales]");
				if (r.isError()) { System.out.println("PROBE " + s + " => STMT ERROR " + r.getException()); continue; }
				StringBuilder b = new StringBuilder();
				for (OlapTuple t : ((OlapResSelectStatementDataSet) r).getRowAxis().getTuples()) b.append(t).append(" | ");
				System.out.println("PROBE " + s + " => " + b);
			} catch (Throwable t) { System.out.println("PROBE " + s + " => THROWN " + t); t.printStackTrace(System.out); }
		}
	}
}
