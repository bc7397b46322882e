package rallemex.dorvefen.authentication.definition;

import rallemex.dorvefen.pub.authentication.IOlapUserDefinitions;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The users file of the built-in authentication service.
 */
@XmlRootElement(name = "users")
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapUserDefinitions implements IOlapUserDefinitions {

    /**
     * Format version (2 since the passwords are hashed).
     */
    @XmlAttribute(name = "version")
    @Nullable
    private Integer version;

    /**
     * Starts empty rather than null, so getDefinitions() of a newly built instance can be iterated
     * directly.
     */
    @XmlElement(name = "user")
    private List<OlapUserDefinition> definitions = new ArrayList<>();

    @Nullable
    public Integer getVersion() {
        // null when the file has no version attribute.
        return version;
    }

    @Override
    public List<OlapUserDefinition> getDefinitions() {
        return definitions;
    }
}
