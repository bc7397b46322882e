/*
 * Date function that wraps the Date supplied by the shared date-function base into a date-time
 * entity rather than a date entity.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.util.Date;

public class OlapStringToDateTimeFunction extends OlapBaseDateFunction {

    public static final String NAME = "StringToDateTime";

    public OlapStringToDateTimeFunction() {
        super(NAME);
    }

    @Override
    protected OlapScalarEntity asScalarEntity(Date date) {
        return new OlapDateTimeEntity(date);
    }
}
