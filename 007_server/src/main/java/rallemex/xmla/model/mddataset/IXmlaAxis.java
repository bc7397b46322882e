package rallemex.xmla.model.mddataset;

/**
 * One result axis: its name and the tuples laid along it.
 */
public interface IXmlaAxis {
    String getName();

    boolean hasTuples();

    int getTupleCount();

    IXmlaTuples getTuples();
}
