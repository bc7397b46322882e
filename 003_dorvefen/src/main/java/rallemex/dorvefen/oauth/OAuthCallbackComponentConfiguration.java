/*
 * JAXB-bound configuration for the OAuth callback, read from the
 * oauthCallbackComponentConfiguration element. Its one setting is the optional active attribute,
 * which stays false when the attribute is absent because the field is a primitive boolean.
 */
package rallemex.dorvefen.oauth;

import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * dorveFen OAuth callback configuration object
 */
@XmlRootElement(name = "oauthCallbackComponentConfiguration")
public class OAuthCallbackComponentConfiguration
{
   @XmlAttribute(name = "active", required = false)
   private boolean active;

   public OAuthCallbackComponentConfiguration()
   {
   }

   public OAuthCallbackComponentConfiguration(boolean active)
   {
      this.active = active;
   }

   public void validate() throws OlapConfigurationException
   {
   }

   public boolean isActive()
   {
      return active;
   }
}
