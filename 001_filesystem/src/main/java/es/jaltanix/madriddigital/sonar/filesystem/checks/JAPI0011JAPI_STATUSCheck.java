/*
 * When rule JAPI0011 is active, finds every StatusController.java under each source directory and
 * checks its path relative to the project base directory. A file whose path lacks an org\madrid\
 * segment, or that does not sit directly in a status directory, gets its own project issue. One
 * more issue is raised if no such file was found at all. The static fileTargetFound flag is reset
 * once per scan and is set by any file found, wherever it lies.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;
import org.sonar.check.Rule;

@Rule(key = "JAPI0011", name = "Controlador de status obligatorio",
		description = "El fichero obligatorio StatusController.java debe existir y estar ubicado en la ruta "
				+ "'org.madrid.&lt;CodigoPoaps&gt;.&lt;paquetesIntermedios&gt;.status'.")
public class JAPI0011JAPI_STATUSCheck {

	protected static final String RULE_KEY = "JAPI0011";

	private static final Logger LOGGER = LoggerFactory.getLogger(JAPI0011JAPI_STATUSCheck.class);
	private static final String FILE_TO_SEARCH = "StatusController.java";
	private static final String USER_CHECK_PATH_MESSAGE = "JAPI0011: Se ha detectado el siguiente fichero de controlador de status fuera de la ruta 'org.madrid.<CodigoPoaps>.<paquetesIntermedios>.Status' que es donde debe estar ubicado: ";
	private static final String USER_CHECK_FILE_MESSAGE = "JAPI0011: No se ha encontrado el fichero obligatorio StatusController.java. ";
	private static Boolean fileTargetFound = false;

	public static void scan(SensorContext context) {

		ActiveRule activeRule = context.activeRules()
				.find(RuleKey.of("madriddigital-fs", RULE_KEY));
		if (activeRule == null) {
			return;
		}

		// Get paths of sources
		ArrayList<File> baseDirectory = FileSystemUtils.contextSources(context);
		// The flag is reset here and not once per source directory, so a single file anywhere in
		// the project satisfies the presence check.
		fileTargetFound = false;

		for (File sourceDir : baseDirectory) {
			// Get list of files searching
			List<File> appFiles = FileSystemUtils.searchForFiles(sourceDir, FILE_TO_SEARCH);
			for (File appFile : appFiles) {
				// For every found file search si esta en la ubicación correcta
				String appRelativePathreal = StringUtils
						.remove(appFile.toURI().getPath(), context.fileSystem().baseDir().toURI().getPath());
				// URI paths use "/", so this turns
				// "src/main/java/org/madrid/ab12/status/StatusController.java" into
				// "src\main\java\org\madrid\ab12\status\StatusController.java" before the
				// backslash-based contains checks.
				final String appRelativePath = appRelativePathreal.replace("/", "\\");
				LOGGER.debug("JAPI0011: Fichero de aplicacion encontrado: " + appRelativePath);

				// Both tests must pass: a file under org\madrid\ inside a directory named exactly
				// status is accepted. A file in "Status" (a different case) or outside org\madrid
				// is reported.
				if (!appRelativePath.contains("org\\madrid\\")
						|| !appRelativePath.contains("\\status\\" + FILE_TO_SEARCH)) {
					// Add issue
					LOGGER.debug(
							" (REPORT ISSUE) " + USER_CHECK_PATH_MESSAGE + appRelativePath);
					FileSystemSensor.createIssueOnProject(context, RULE_KEY,
							USER_CHECK_PATH_MESSAGE + appRelativePath);
				} 
					// This runs for every file found, misplaced or not, so even a misplaced file
					// prevents the missing-file issue below.
					fileTargetFound = true;
			}

		}
		// If fichero no encontrado
		if (!fileTargetFound) {
			// Add issue
			LOGGER.debug(" (REPORT ISSUE) " + USER_CHECK_FILE_MESSAGE);
			// Raised at most once per scan, and only when no source directory held a
			// StatusController.java.
			FileSystemSensor.createIssueOnProject(context, RULE_KEY, USER_CHECK_FILE_MESSAGE);
		}

	}
}
