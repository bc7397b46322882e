/*
 * Holds the GVI component settings that JAXB reads from a gviComponentConfiguration element: a
 * required URL, a list of authentication filter entries, and optional CSRF and compression
 * switches. Call validate after unmarshalling. It rejects a null or empty URL, a missing or empty
 * filter list, and any empty filter entry. getUrl depends on this because it trims the URL without
 * a null check.
 */
package rallemex.dorvefen.server.gvi;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.List;

@XmlRootElement(name = "gviComponentConfiguration")
public class GviComponentConfiguration
{
  @XmlElement(name = "url", required = true)
  private String url;

  /**
   * An absent element leaves this false, which isWithCSRF turns into CSRF protection being on.
   */
  @XmlElement(name = "csrfOff", required = false)
  private boolean csrfOff;

  @XmlElement(name = "enableCompression", required = false)
  private boolean enableCompression = true;

  @XmlElement(name = "filter", required = true)
  private List<String> filters;

  protected GviComponentConfiguration()
  {
  }

  public void validate()
    throws OlapConfigurationException
  {
    if (this.url == null || CdStringUtils.isEmpty(this.url)) {
      throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, new Serializable[]{"url"});
    }
    if (this.filters == null || this.filters.isEmpty()) {
      throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, new Serializable[]{"GVI authentication filter"});
    }
    for (String filter : this.filters) {
      if (CdStringUtils.isEmpty(filter)) {
        throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, new Serializable[]{"GVI authentication filter"});
      }
    }
  }

  public String getUrl()
  {
    return this.url.trim();
  }

  public List<String> getFilterConfiguration()
  {
    return this.filters;
  }

  public boolean isWithCSRF()
  {
    return !this.csrfOff; // CSRF protection by default
  }
}
