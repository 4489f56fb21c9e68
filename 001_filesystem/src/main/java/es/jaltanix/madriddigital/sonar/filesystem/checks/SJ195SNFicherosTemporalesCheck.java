/*
 * Flags values in environment.properties that contain any of a fixed set of filesystem roots, as
 * SJ195_4 issues. scan does nothing for other file names. It loads the file into Properties and
 * tests every String value against each root in VALID_COMPONENTS. Each hit is reported at the line
 * FileSystemUtils.findLine gives for that value.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

/**
 * <code>SJ195_4</code> El uso de filesistem debe realizarse sobre las rutas que
 * la herramienta de despliegue establezca.
 */
public class SJ195SNFicherosTemporalesCheck {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ195SNFicherosTemporalesCheck.class);

	private static final String FileName = "environment.properties";

	private static final List<String> VALID_COMPONENTS = Arrays.asList("/usr/aplic_ICM/temp", "/temp-apps", "/usr/aplic_ICM/compartido");

	public static void scan(SensorContext context, InputFile inputFile) {
		String ruleKey = "SJ195_4";

		ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", ruleKey));
		if (activeRule == null) {
			// La regla no esta activada
			return;
		}

		String environmentPropertiesFile = inputFile.filename();

		if (FileName.equals(environmentPropertiesFile)) {
			Properties environmentProperties = new Properties();
			try {
				LOGGER.debug("SJ195: loading properties: {}", inputFile.toString());
				// Properties.load decodes the stream as ISO-8859-1 and unescapes values, so the
				// text matched below is the parsed value rather than the raw line.
				environmentProperties.load(inputFile.inputStream());

				for (Object item : environmentProperties.values()) {
					if (item instanceof String) {
						for (String element : VALID_COMPONENTS) {
							// Each root is tested separately: /usr/aplic_ICM/temp-apps contains
							// both /usr/aplic_ICM/temp and /temp-apps and so yields two issues at
							// the same line.
							if (((String) (item)).contains(element)) {
								int numLinea = FileSystemUtils.findLine(inputFile, (String) item);
								FileSystemSensor.createIssueOnFile(context, inputFile, ruleKey, "SJ195: No se permite usar la cadena <" + item + "> en las propiedades.", numLinea);
							}
						}
					}
				}
			} catch (IOException ex) {
                LOGGER.error("SJ195: unable to check environment.properties file", ex);
			}

		}

	}
}
