package rallemex.dorvefen.configuration;

import jakarta.xml.bind.JAXBContext;
import org.junit.jupiter.api.Test;
import rallemex.dorvefen.configuration.component.OlapEngineComponentConfiguration;
import rallemex.dorvefen.configuration.component.OlapUserDefinedProperties;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.configuration.component.properties.OlapVisualMode;
import rallemex.dorvefen.olap.component.OlapCsvSalesFixture;

import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The engine configuration (the MDX/Properties of dorveFen.xml) read through JAXB and validated.
 */
class OlapEngineConfigurationTest {

	static OlapEngineComponentConfiguration read(String properties) throws Exception {
		return (OlapEngineComponentConfiguration) JAXBContext.newInstance(OlapEngineComponentConfiguration.class).createUnmarshaller()
				.unmarshal(new StringReader("<olapEngineComponentConfiguration><olapProperties>" + properties + "</olapProperties></olapEngineComponentConfiguration>"));
	}

	static OlapConfigurationError validate(String properties) throws Exception {
		final OlapEngineComponentConfiguration configuration = read(properties);
		return assertThrows(OlapConfigurationException.class, () -> configuration.validate(new OlapUserDefinedProperties())).getError();
	}

	@Test
	void validPropertiesAreRead() throws Exception {
		final OlapEngineComponentConfiguration configuration = read(OlapCsvSalesFixture.ENGINE_PROPERTIES);
		configuration.validate(new OlapUserDefinedProperties());
		final OlapProperties properties = configuration.getProperties();
		assertEquals(4, properties.getOlapEngineSimultaneousRequestCount());
		assertTrue(properties.isMdxEvalUnknownMemberError());
		assertEquals(OlapVisualMode.NON_VISUAL_TOTAL, properties.getVisualMode());
	}

	@Test
	void missingMandatoryProperty() throws Exception {
		final OlapConfigurationError error = validate(OlapCsvSalesFixture.ENGINE_PROPERTIES.replace("<toStrMaxSize>10000</toStrMaxSize>", ""));
		assertEquals(OlapConfigurationErrorCode.PROPERTY_IS_MISSING, error.getCode());
		assertEquals("toStrMaxSize", error.getParams()[0]);
	}

	@Test
	void duplicatedUnknownAndBadlyTypedProperties() throws Exception {
		assertEquals(OlapConfigurationErrorCode.PROPERTY_IS_DUPLICATED,
				validate(OlapCsvSalesFixture.ENGINE_PROPERTIES + "<toStrMaxSize>5</toStrMaxSize>").getCode());
		assertEquals(OlapConfigurationErrorCode.PROPERTY_IS_UNKNOWN,
				validate(OlapCsvSalesFixture.ENGINE_PROPERTIES + "<noSuchProperty>1</noSuchProperty>").getCode());
		assertEquals(OlapConfigurationErrorCode.PROPERTY_TYPE_ERROR,
				validate(OlapCsvSalesFixture.ENGINE_PROPERTIES.replace("<toStrMaxSize>10000<", "<toStrMaxSize>many<")).getCode());
	}

	@Test
	void missingPropertiesComponent() throws Exception {
		final OlapEngineComponentConfiguration configuration = (OlapEngineComponentConfiguration) JAXBContext.newInstance(OlapEngineComponentConfiguration.class)
				.createUnmarshaller().unmarshal(new StringReader("<olapEngineComponentConfiguration/>"));
		final OlapConfigurationException ex = assertThrows(OlapConfigurationException.class, () -> configuration.validate(null));
		assertEquals(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, ex.getError().getCode());
	}
}
