/*
 * When rule SJ1001 is active, checks one input file. The file is judged only if it is a .sh or
 * .bat script under src/main/procesos. Such a script must contain both -XX:MaxMetaspaceSize=512m
 * and -XX:+UseG1GC, and if either is absent a single issue is raised on the file itself.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

public class SJ1001BatchMemoriaCheck {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ1001BatchMemoriaCheck.class);
	private static final String RULE = "SJ1001";

	public static void scan(SensorContext context, InputFile file) {
		ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", RULE));
		if (activeRule == null) {
			return;
		}
		final String fileName = file.filename();
		final String filePath = file.uri().getPath();
		String ProjectKeyName;
		ProjectKeyName = context.project().key();
		
		
		LOGGER.debug("{}: Checking BATCH process in project: {}",RULE, ProjectKeyName);
				

		// URI.getPath uses forward slashes, so this path test works on any platform. The extension
		// test is case-sensitive, so a name ending in .SH is skipped.
		if (filePath.contains("src/main/procesos") && (fileName.endsWith(".sh") || fileName.endsWith(".bat"))) {
			LOGGER.debug("{}: analyzing {} ...",RULE, fileName);
			boolean fileSetMaxMetaspaceSize = false;
			boolean fileSetUseG1GC = false;
			// The reader uses the platform default charset. The two options may be on different
			// lines, and each is a plain substring match, so -XX:MaxMetaspaceSize=1024m does not
			// satisfy the first.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.inputStream()))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					if (line.contains("-XX:MaxMetaspaceSize=512m")) {
					    fileSetMaxMetaspaceSize = true;
					}
					if (line.contains("-XX:+UseG1GC")) {
						fileSetUseG1GC = true;
					}
				}
				// One issue is raised whether one or both options are missing.
				if(!fileSetMaxMetaspaceSize || !fileSetUseG1GC) {
                	LOGGER.debug("{}: detectado fichero batch dentro de procesos que no tiene configurado correctamente los parametros de memoria : {}",RULE, fileName);
                    FileSystemSensor.createIssueOnFile(context, file, RULE,
                            RULE+": El fichero batch del directorio src/main/procesos debe tener la siguiente configuracion: -XX:MaxMetaspaceSize=512m -XX:+UseG1GC ");
				}
				
			} catch (IOException e) {
				// A read failure is logged and no issue is raised for the file.
				LOGGER.error("{}: Unable to load sh file", RULE, e);
			}
		}
	
	}

}
