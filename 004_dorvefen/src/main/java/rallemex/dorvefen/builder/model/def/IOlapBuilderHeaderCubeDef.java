package rallemex.dorvefen.builder.model.def;

/**
 * A cube defined by the header of a data table (column annotations).
 */
public interface IOlapBuilderHeaderCubeDef extends IOlapBuilderCubeDef {

}
