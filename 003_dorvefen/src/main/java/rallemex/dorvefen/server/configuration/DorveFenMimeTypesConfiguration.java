package rallemex.dorvefen.server.configuration;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Additional mime types of the docs repository (file extension to mime type).
 */
@XmlRootElement(name = "mimeTypes")
public class DorveFenMimeTypesConfiguration {

	@XmlRootElement(name = "mimeType")
	public static class MimeType {

		/**
		 * required is not enforced on unmarshalling; validate() checks extension and type.
		 */
		@XmlAttribute(name = "extension", required = true)
		private String extension;

		@XmlAttribute(name = "type", required = true)
		private String type;

		/**
		 * textual and editable are false when absent.
		 */
		@XmlAttribute(name = "textual", required = false)
		private boolean textual;

		@XmlAttribute(name = "editable", required = false)
		private boolean editable;

		public MimeType() {
		}

		public String getExtension() {
			return extension;
		}

		public String getType() {
			return type;
		}

		public boolean isTextual() {
			return textual;
		}

		public boolean isEditable() {
			return editable;
		}
	}

	/**
	 * Empty, not null, when no mimeType element is given.
	 */
	@XmlElement(name = "mimeType", required = false)
	private List<MimeType> mimeTypes = new ArrayList<>();

	public DorveFenMimeTypesConfiguration() {
	}

	public void validate() throws OlapConfigurationException {
		for (MimeType mimeType : mimeTypes) {
			// One entry without extension or type rejects the whole section; duplicate extensions
			// are not checked here.
			if (CdStringUtils.isEmpty(mimeType.getExtension()) || CdStringUtils.isEmpty(mimeType.getType())) {
				throw new OlapConfigurationException(OlapConfigurationErrorCode.COMPONENT_IS_MISSING, "mimeType.extension/type");
			}
		}
	}

	public List<MimeType> getMimeTypes() {
		return mimeTypes;
	}
}
