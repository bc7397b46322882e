/*
 * Evaluates a scheduled alert's MDX expression as a boolean and picks the cube that an alert runs
 * against. resolveAlertCube chooses among the cubes visible under the request's schema permissions
 * and returns the cube that eval takes as input. eval runs the alert statement through an MDX
 * helper built from the request context and accepts only a boolean result. Scanner and parser
 * failures are logged to the scheduler logger and rethrown as evaluation exceptions that carry the
 * schema and alert names.
 */
package rallemex.dorvefen.olap.eval.alert;

import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.exception.OlapErrorLocation;
import rallemex.dorvefen.mdx.parser.exception.MdxParserException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.component.naming.OlapRequestNamesContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.entity.scalar.OlapBooleanEntity;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapAlert;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.util.List;

public abstract class OlapAlertEvalHelper
{
	/**
	 * Evaluates an alert.
	 *
	 * @param requestContext The request context.
	 * @param schema The schema.
	 * @param cube The cube.
	 * @param alert The alert.
	 * @return <tt>true</tt> if alerted, <tt>false</tt> otherwise.
	 * @exception rallemex.dorvefen.olap.eval.exception.OlapEvaluationException in case of error.
	 */
	public static boolean eval(OlapEngineRequestContext requestContext, OlapSchema schema, OlapCube cube, OlapAlert alert)
	{
		try {
			OlapEngineMdxHelper helper = OlapEngineMdxHelper.create(requestContext);
			// The cube is named through the default naming context here, not through the request's
			// name context that resolveAlertCube uses.
			OlapEntity res = helper.executeMdxValueExpression(schema, cube.getName(OlapNameContext.DEFAULT_VALUES), alert.createStatement(), "?");

			// Any result that is not a boolean entity is a type mismatch; the error reports the
			// result's friendly type name.
			if(!(res instanceof OlapBooleanEntity alerted)) {
				throw new OlapEvaluationException((OlapErrorLocation)null, OlapErrorCode.ALERT_TYPE_MISMATCH, schema.getName(), alert.getName(), res.getFriendlyTypeName());
			}

			// Ok
			return alerted.value();
		}
		catch(CdMdxScannerException | MdxParserException e) {
			// The full exception is logged with its stack trace, because the rethrown evaluation
			// exception keeps only its message.
			OlapLoggers.SCHEDULER.error("[SCHEDULER-ALERTS] [schema:" + schema.getName() + "] [alert:" + alert.getName() + "] eval. error", e);
			throw new OlapEvaluationException((OlapErrorLocation)null, OlapErrorCode.ALERT_EVAL_ERROR, schema.getName(), alert.getName(), e.getMessage());
		}
	}

	/**
	 * Resolves the cube associated to an alert context.
	 *
	 * @param requestContext The request context.
	 * @param schema The schema.
	 * @param alert The alert.
	 * @return The cube associated to the alert context.
	 * @exception rallemex.dorvefen.olap.eval.exception.OlapEvaluationException in case of error.
	 */
	public static OlapCube resolveAlertCube(OlapEngineRequestContext requestContext, OlapSchema schema, OlapAlert alert)
	{
		IOlapSchemaPermission perms = requestContext.getSchemaPermissions(schema);
		// Only cubes permitted to the request's role are candidates, so a cube hidden by
		// permissions is reported as missing.
		List<OlapCube> cubes = schema.getCubes(perms);
		String alertCubeName = alert.getCubeName();

		if(CdStringUtils.isNotEmpty(alertCubeName)) {
			OlapRequestNamesContext nameContext = requestContext.getNameContext();

			for(OlapCube cube : cubes) {
				// Names are compared case-insensitively and the first match wins, so an alert cube
				// name of "sales" selects a cube named "Sales".
				if(OlapCaseInsensitiveName.equals(cube.getName(nameContext), alertCubeName)) {
					return cube;
				}
			}

			throw new OlapEvaluationException((OlapErrorLocation)null, OlapErrorCode.ALERT_MISSING_CUBE, schema.getName(), alert.getName(), alert.getCubeName());
		}
		else if(cubes.size() == 1) {
			return cubes.get(0);
		}
		else {
			// Builds a comma-separated list of candidates for the error, so cubes Sales and Stock
			// give "Sales,Stock", and no cubes give an empty string.
			StringBuilder cubeNames = new StringBuilder();

			for(int ii = 0; ii < cubes.size(); ii++) {
				if(ii > 0) {
					cubeNames.append(",");
				}

				cubeNames.append(cubes.get(ii).getNameX());
			}

			throw new OlapEvaluationException((OlapErrorLocation)null, OlapErrorCode.ALERT_CUBE_UNSPECIFIED, schema.getName(), alert.getName(), cubeNames.toString());
		}
	}
}
