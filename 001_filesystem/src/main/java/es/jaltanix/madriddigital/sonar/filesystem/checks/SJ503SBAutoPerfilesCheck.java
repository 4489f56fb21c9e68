/*
 * Checks, when rule SJ503 is active, that urlRolLoader.properties and menu.xml sit in their
 * expected web resource locations. Each source directory is searched for both names, and every
 * copy found outside its expected path raises a project-level issue. Two flags are gathered across
 * all directories; when either stays false after the loop, one more issue is raised for that
 * missing file.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

public class SJ503SBAutoPerfilesCheck {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ503SBAutoPerfilesCheck.class);

	public static void scan(SensorContext context) {
		ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", "SJ503"));
		if (activeRule == null) {
			return;
		}
		
		List<File> directories = FileSystemUtils.contextSources(context);
		// Declared outside the directory loop, so a file found in any module counts as present. A
		// misplaced copy still sets the flag, so it raises a location issue but not a missing-file
		// issue.
		boolean urlRolLoaderFound = false;
		boolean menuFound = false;
		// Iterate on all modules
		for (File directory : directories) {
			LOGGER.debug("SJ503: Looking for urlRolLoader.properties file... {}", directory.getName());
			List<File> urlLoaderFiles = FileSystemUtils.searchForFiles(directory, "urlRolLoader.properties");
			for (File file : urlLoaderFiles) {
				urlRolLoaderFound = true;
				LOGGER.debug("SJ503: urlRolLoader.properties file found: {}", file.getPath());
				// This is a plain string suffix test, so the segment before src must end in web. A
				// file in src/main/resources/conf of a module whose folder name does not end in
				// web is reported as misplaced.
				if (file.getPath().endsWith(
						"web" + File.separator + "src" + File.separator + "main" + File.separator + "resources"
								+ File.separator + "conf" + File.separator + "urlRolLoader.properties"))
				{
					LOGGER.debug("SJ503: urlRolLoader.properties location is OK", file.getPath());
				} else {
					LOGGER.debug("SJ503: urlRolLoader.properties location is WRONG", file.getPath());
					// Set issue to module
					FileSystemSensor.createIssueOnProject(context, "SJ503", "SJ503: El fichero urlRolLoader.properties no está ubicado en src/main/resources/conf/");
				}
			}
			
			List<File> menuXmlFiles = FileSystemUtils.searchForFiles(directory, "menu.xml");
			for (File file : menuXmlFiles) {
				menuFound = true;
				LOGGER.debug("SJ503: menu.xml file found: {}", file.getPath());
				// Unlike urlRolLoader.properties, menu.xml is expected directly in resources, with
				// no conf folder.
				if (file.getPath().endsWith(
						"web" + File.separator + "src" + File.separator + "main" + File.separator + "resources"
								+ File.separator + "menu.xml"))
				{
					LOGGER.debug("SJ503: menu.xml file location is OK", file.getPath());
				} else {
					LOGGER.debug("SJ503: menu.xml file location is WRONG", file.getPath());
					// Set issue to module
					FileSystemSensor.createIssueOnProject(context, "SJ503", "SJ503: El fichero menu.xml no está ubicado en src/main/resources/");
				}
			}
		}
		
		if (!urlRolLoaderFound) {
			LOGGER.debug("SJ503: no urlRolLoader.properties file found!");
			FileSystemSensor.createIssueOnProject(context, "SJ503", "SJ503: No existe el fichero que implementa la seguridad a nivel de urls de acceso (urlRolLoader.properties)");
		}
		if (!menuFound) {
			LOGGER.debug("SJ503: no menu.xml file found!");
			FileSystemSensor.createIssueOnProject(context, "SJ503", "SJ503: No existe el fichero que implementa la seguridad a nivel de menú (menu.xml)");
		}
	}

}
