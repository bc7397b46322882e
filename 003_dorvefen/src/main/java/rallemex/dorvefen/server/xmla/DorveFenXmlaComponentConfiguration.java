/*
 * Holds the XMLA component settings bound from an xmlaComponentConfiguration XML element.
 * validate() runs the pre-validation hook and then throws on the first missing piece it finds: an
 * empty URL, no filter list, or any blank filter entry. Callers read the URL trimmed and the
 * filter list as stored.
 */
package rallemex.dorvefen.server.xmla;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "xmlaComponentConfiguration")
public class DorveFenXmlaComponentConfiguration
{
	/**
	 * Keeps -1 when the XML omits the element.
	 */
	@XmlElement(name = "tcpPortNumber", required = false)
	private int _tcpPortNumber = -1;
	
	/** can be null */
	@XmlElement(name = "tcpHostName", required = false)
	private String _tcpHostName = null;
	
	@XmlElement(name = "httpUrl", required = true)
	private String httpUrl = "";
	
	@XmlElement(name = "enableHttpCompression", required = false)
	private boolean enableHttpCompression = false;
	
	/**
	 * Each filter element adds one entry; validate() requires at least one, and none may be empty.
	 */
	@XmlElement(name = "filter", required = true)
	private List<String> httpFilters;
	
	public DorveFenXmlaComponentConfiguration()
	{
	}
	
	public DorveFenXmlaComponentConfiguration(int tcpPortNumber, String httpUrl, String httpFilter,
			boolean enableHttpCompression)
	{
		this.httpUrl = httpUrl;
		// The constructor wraps the single filter it is given in a one-entry list.
		httpFilters = new ArrayList<>();
		httpFilters.add(httpFilter);
		this.enableHttpCompression = enableHttpCompression;
	}
	
	// hook called at the start of validate()
	public void onPreValidation() throws OlapConfigurationException
	{
	}
	
	public void validate() throws OlapConfigurationException
	{
		onPreValidation();
		// Null and empty URLs both raise the same missing-component error, with "url" as its
		// argument.
		if (httpUrl == null || CdStringUtils.isEmpty(httpUrl))
		{
			throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING,
					new Serializable[] { "url" });
		}
		if (httpFilters == null || httpFilters.isEmpty())
		{
			throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING,
					new Serializable[] { "XMLA authentication filter" });
		}
		
		// One blank entry is enough to fail, even when other filters are set.
		for (String httpFilter : httpFilters)
		{
			if (CdStringUtils.isEmpty(httpFilter))
			{
				throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING,
						new Serializable[] { "XMLA authentication filter" });
			}
		}
	}
	
	public String getHttpUrl()
	{
		// Trimming keeps surrounding whitespace from the XML value away from callers; a null URL
		// would throw here, so validate() should run first.
		return httpUrl.trim();
	}
	
	public List<String> getHttpFilterConfiguration()
	{
		return httpFilters;
	}
}
