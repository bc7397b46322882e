package rallemex.common.xml;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * An object read from (and saved into) an XML file.
 */
public interface CdXmlSerializable {

    /**
     * Nullable: the object need not be tied to a file.
     */
    @Nullable
    File getXmlFile();

    void setXmlFile(@Nullable File xmlFile);
}
