/*
 * When rule JAPI0005 is active, searches each source directory returned by
 * FileSystemUtils.contextSources for directories named status. For the parent of each status
 * directory it then looks for a file whose name ends in V, one digit and Controller.java. A source
 * directory for which findDirPath returns null raises a project-level issue through
 * FileSystemSensor.createIssueOnProject, and so does a parent directory with no matching
 * controller. The static fileTargetFound flag carries the result of one parent's file loop to the
 * check that follows it.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;
import org.sonar.check.Rule;

@Rule(key = "JAPI0005", name = "Paquete de recursos con controlador versionado",
		description = "Cada directorio de fuentes debe contener el recurso obligatorio 'Status', y junto a cada paquete status "
				+ "debe haber un controlador con el patron &lt;nombre&gt;&lt;versión&gt;Controller.java, p. ej. UsuarioV1Controller.java.")
public class JAPI0005JAPI_PAQUETE_RECURSOSCheck {

	protected static final String RULE_KEY = "JAPI0005";

	private static final Logger LOGGER = LoggerFactory.getLogger(JAPI0005JAPI_PAQUETE_RECURSOSCheck.class);
	private static final String USER_CHECK_PATH_MESSAGE = "JAPI0005: No se ha encontrado el recurso obligatorio 'Status' a partir del directorio de fuentes: ";
	private static final String USER_CHECK_FILE_MESSAGE = "JAPI0005: No se ha encontrado un controlador con el patron <nombre><versión>Controller.java para el recurso: ";
	/**
	 * Shared static state that is reset to false before each parent directory is listed, so the
	 * result for one directory does not carry over to the next.
	 */
	private static Boolean fileTargetFound = false;

	/**
	 * Checks that every resource package next to the status package has a versioned controller.
	 */
	public static void scan(SensorContext context) {

		ActiveRule activeRule = context.activeRules()
				.find(RuleKey.of("madriddigital-fs", RULE_KEY));
		// An inactive rule makes scan return before it touches the file system.
		if (activeRule == null) {
			return;
		}

		// Get paths of sources
		ArrayList<File> baseDirectory = FileSystemUtils.contextSources(context);
		try {
			for (File sourceDir : baseDirectory) {
				// Find Status dirs
				final List<Path> dirsResourceStatus = FileSystemUtils.findDirPath(sourceDir, "status");
				// If not found
				if (dirsResourceStatus == null) {
					// Add issue
					LOGGER.debug(" (REPORT ISSUE) " + USER_CHECK_PATH_MESSAGE + sourceDir.getName());
					// Reports one project issue per source directory without a "status" directory
					// and goes on with the next source directory.
					FileSystemSensor.createIssueOnProject(context, RULE_KEY,
							USER_CHECK_PATH_MESSAGE + sourceDir.toString());
					continue;
				}

				// For every path
				for (Path dirResourceStatus : dirsResourceStatus) {
					// The resource directory is the one that holds status, so the files beside
					// status are inspected, not the files inside it.
					Path DirParent = dirResourceStatus.getParent();
					// listFiles returns null when the path cannot be listed as a directory; that
					// parent is then skipped and no issue is reported for it.
					File[] DirResources = DirParent.toFile().listFiles();
					fileTargetFound = false;
					if (DirResources != null) {
						for (final File fichero : DirResources) {
							if (fichero.isFile()) {
								final String fichero_Recurso = fichero.getName();
								// Only files directly in the parent count, and only one digit may
								// follow V: "UsuarioV1Controller.java" matches, but
								// "UsuarioV10Controller.java" does not, because Controller must
								// come right after that digit.
								if (Pattern.matches(".*V\\dController\\.java$", fichero_Recurso)) {
									LOGGER.debug(
											RULE_KEY + ": Controlador correcto para el recurso: "
													+ DirParent.toFile().getName() + ", su controlador: "
													+ fichero_Recurso);
									fileTargetFound = true;
								}
							}
							// Either of these files exempts the resource directory that holds it.
							if (fichero.getName().equals("FaviconController.java")
									|| fichero.getName().equals("PaginaInicioController.java")) {
								fileTargetFound = true;
							}

						}
						// One issue is raised per status directory whose parent has neither a
						// matching controller nor one of the two exempt files.
						if (!fileTargetFound) {
							// Add issue
							LOGGER.debug(" (REPORT ISSUE) " + USER_CHECK_FILE_MESSAGE
									+ DirParent.toString());
							FileSystemSensor.createIssueOnProject(context, RULE_KEY,
									USER_CHECK_FILE_MESSAGE + DirParent.toString());
						}
					}

				}

			}
		} catch (NullPointerException npe) {
			// A NullPointerException anywhere in the loops stops the scan for all remaining source
			// directories, and only a debug line is logged.
			LOGGER.debug("JAPI0005: Excepcion capturada leyendo FileSystem: " + npe.getMessage());
		}

	}
}
