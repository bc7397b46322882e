package rallemex.xmla.model.mddataset;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;

/**
 * The dataset of a statement without result; it is answered with an empty execute response, never
 * serialized.
 */
public class XmlaBlankMDDataSet implements IXmlaMDDataSet {
    @Override
    public boolean isBlank() {
        return true;
    }

    /**
     * Every accessor except isBlank throws. Callers must check isBlank first and answer with the
     * empty response instead of serializing.
     */
    @Override
    public IXmlaOlapInfo getOlapInfo() {
        throw new CdShouldNotBeHereProgrammingException("internal error: blank dataset not serialized this way!");
    }

    @Override
    public IXmlaAxes getAxes() {
        throw new CdShouldNotBeHereProgrammingException("internal error: blank dataset not serialized this way!");
    }

    @Override
    public IXmlaCellData getCellData() {
        throw new CdShouldNotBeHereProgrammingException("internal error: blank dataset not serialized this way!");
    }
}
