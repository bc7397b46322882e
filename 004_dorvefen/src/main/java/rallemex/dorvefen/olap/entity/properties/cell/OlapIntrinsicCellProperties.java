package rallemex.dorvefen.olap.entity.properties.cell;


public abstract class OlapIntrinsicCellProperties {
}
