/*
 * Date function whose only specific step is wrapping the Date supplied by the shared date-function
 * base into a date entity.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.olap.entity.scalar.OlapDateEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.util.Date;

public class OlapStringToDateFunction extends OlapBaseDateFunction {

    public static final String NAME = "StringToDate";

    public OlapStringToDateFunction() {
        super(NAME);
    }

    @Override
    protected OlapScalarEntity asScalarEntity(Date date) {
        return new OlapDateEntity(date);
    }
}
