package rallemex.dorvefen.olap.entity.result.slicer;


public class OlapSlicerFilter {
}
