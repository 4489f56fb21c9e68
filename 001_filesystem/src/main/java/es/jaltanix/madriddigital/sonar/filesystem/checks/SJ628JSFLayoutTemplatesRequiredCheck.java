/*
 * Checks, when rule SJ628_3 is active, that three layout templates exist under a
 * webapp/WEB-INF/layout folder somewhere in the project's source directories. Each template has
 * one flag shared across all directories, so finding it in any module is enough. After the loop,
 * each template still missing raises its own project-level issue, giving at most three issues.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

public class SJ628JSFLayoutTemplatesRequiredCheck {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ628JSFLayoutTemplatesRequiredCheck.class);

	/**
	 * The trailing separator makes the match end at a full layout segment, and contains lets it
	 * sit at any depth. A template in .../src/main/webapp/WEB-INF/layout/ counts, while one in
	 * WEB-INF/layouts/ does not.
	 */
	private static final String LAYOUT_PATH = "webapp" + File.separator + "WEB-INF" + File.separator + "layout" + File.separator;
	private static final List<String> REQUIRED_FILES = Arrays.asList(
		// Layout templates
		"atlasBaseLayout.xhtml",
		"errorLayout.xhtml",
		"welcomeLayout.xhtml"
	);

	public static void scan(SensorContext context) {
		ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", "SJ628_3"));
		if (activeRule == null) {
			return;
		}
		
		List<File> directories = FileSystemUtils.contextSources(context);

		boolean atlasBaseLayout = false;
		boolean errorLayout = false;
		boolean welcomeLayout = false;

		// Iterate on all module files to detect all required files
		for (File directory : directories) {
			LOGGER.debug("SJ628_3: Checking required layout templates in baseDir: {}", directory.getName());
			List<File> atlasBaseLayoutFiles = FileSystemUtils.searchForFiles(directory, "atlasBaseLayout.xhtml");
			List<File> errorLayoutFiles = FileSystemUtils.searchForFiles(directory, "errorLayout.xhtml");
			List<File> welcomeLayoutFiles = FileSystemUtils.searchForFiles(directory, "welcomeLayout.xhtml");
			
			// A copy outside the layout folder is neither counted nor reported; it just leaves the
			// flag unset.
			for (File atlasBaseLayoutFile : atlasBaseLayoutFiles) {
				if (atlasBaseLayoutFile.getAbsolutePath().contains(LAYOUT_PATH)) {
					atlasBaseLayout = true;
				}
			}

			for (File errorLayoutFile : errorLayoutFiles) {
				if (errorLayoutFile.getAbsolutePath().contains(LAYOUT_PATH)) {
					errorLayout = true;
				}
			}

			for (File welcomeLayouFile : welcomeLayoutFiles) {
				if (welcomeLayouFile.getAbsolutePath().contains(LAYOUT_PATH)) {
					welcomeLayout = true;
				}
			}
		}
		// Each missing template is reported separately, so a project lacking both errorLayout and
		// welcomeLayout gets two issues.
		if (!atlasBaseLayout) {
			LOGGER.debug("SJ628_3: template atlasBaseLayout not found!");
			FileSystemSensor.createIssueOnProject(context, "SJ628_3", "SJ628: Falta el layout atlasBaseLayout.xhtml");
		}
		if (!errorLayout) {
			LOGGER.debug("SJ628_3: template errorLayout not found!");
			FileSystemSensor.createIssueOnProject(context, "SJ628_3", "SJ628: Falta el layout errorLayout.xhtml");
		}
		if (!welcomeLayout) {
			LOGGER.debug("SJ628_3: template welcomeLayout not found!");
			FileSystemSensor.createIssueOnProject(context, "SJ628_3", "SJ628: Falta el layout welcomeLayout.xhtml");
		}
	}

}
