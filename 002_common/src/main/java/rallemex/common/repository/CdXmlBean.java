package rallemex.common.repository;

import rallemex.common.xml.CdXmlSerializable;

/**
 * A named bean saved in its own XML file.
 */
public interface CdXmlBean extends CdXmlSerializable {

    /**
     * The name is also the base of the file name when a bean is saved without a file.
     */
    String getName();
}
