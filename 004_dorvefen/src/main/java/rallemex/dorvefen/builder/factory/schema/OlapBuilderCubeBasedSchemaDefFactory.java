package rallemex.dorvefen.builder.factory.schema;

import rallemex.dorvefen.builder.model.impl.OlapBuilderSchema;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A schema file defining a single cube (cube based schema).
 */
@XmlRootElement(name = "cubeBasedSchemaFactory")
public class OlapBuilderCubeBasedSchemaDefFactory extends OlapBuilderSchemaDefFactory {

    /**
     * No-argument constructor used by JAXB when a cube based schema file is read.
     */
    public OlapBuilderCubeBasedSchemaDefFactory() {
    }

    public OlapBuilderCubeBasedSchemaDefFactory(OlapBuilderSchema schemaDefinition) {
        super(schemaDefinition);
    }

    @Override
    public boolean isCubeBased() {
        return true;
    }
}
