/*
 * Raises a project-level issue when rule SJ400 is active and no certificados folder sits directly
 * in the project's root directory. The root is found by walking up from the base directory until a
 * path ends with the project key, which getProjectKey strips of a trailing :web. If no ancestor
 * matches, the rule is skipped without an issue.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import com.google.common.annotations.VisibleForTesting;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;
import org.sonar.api.scanner.fs.InputProject;

public class SJ400CertificadosCheck {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ400CertificadosCheck.class);

	private static final String targetFolder = "certificados";

	/**
	 * Comprueba que exista el directorio `certificados`
	 * @param context
	 */
	public static void scan(SensorContext context) {
		ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", "SJ400"));
		if (activeRule == null) {
			return;
		}

		// Obtain ROOT project url path
        File rootDir = context.fileSystem().baseDir();
        String moduleName = getProjectKey(context);
        // Example: base dir /ws/abc/web with key abc climbs once to /ws/abc. The test is a plain
        // text endsWith, so a directory /ws/xabc would also stop the climb.
        while (!rootDir.getPath().endsWith(moduleName)) {
    		rootDir = rootDir.getParentFile();
    		if (rootDir == null) {
    			break;
    		}
    	}
        if (rootDir == null) {
        	LOGGER.debug("SJ400: ROOT path not found for {}, Skipping rule", moduleName);
        	// Cannot continue
        	return;
        }

        LOGGER.debug("SJ400: Looking for 'certificados' folder... {}", rootDir.getPath());
        List<String> folderFound = FileSystemUtils.findDirSJ400(rootDir, targetFolder);
		boolean folderNotExists = true;
		
        if (!folderFound.isEmpty()) {
			for (String fich: folderFound) {
				LOGGER.debug("SJ400: found: {}", fich);
				// The match requires the folder directly under rootDir, with the platform's separator.
				if (fich.endsWith(rootDir.getPath() + File.separator + targetFolder)) {
					folderNotExists = false;
					break;
				}
			}
        }
		
        // Se informa de la incidencia si no se encuentra la carpeta
        if (folderNotExists) {
        	LOGGER.debug("SJ400: La carpeta “certificados” es obligatoria y no se ha encontrado en la raíz del proyecto");
			FileSystemSensor.createIssueOnProject(context, "SJ400", "SJ400: La carpeta “certificados” es obligatoria y no se ha encontrado en la raíz del proyecto");
		}
	}

	@VisibleForTesting
	protected static String getProjectKey(SensorContext context) {
    	if (context == null) {
    		return "Error:noContext";
    	}
    	InputProject project = context.project();
    	// The \b limits the removal to a :web that ends a word, so abc:web becomes abc while
    	// abc:webapp is left unchanged. A null context yields a placeholder key.
    	return project.key().replaceAll(":web\\b", "");
	}

}
