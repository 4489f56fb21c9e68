/*
 * When rule SJ1002 is active, finds directories named jsf under each source root and keeps those
 * whose path contains /src/main/java/. A project issue is raised for each .java file directly
 * inside a kept directory whose name does not end in Bean.java. Subdirectories of a jsf folder are
 * not listed.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

public class SJ1002JSFMBeansImplCheck {

	private static final String RULE = "SJ1002";
	private static final Logger LOGGER = LoggerFactory.getLogger(SJ1002JSFMBeansImplCheck.class);
	private static final String FOLDERNAME = "jsf";
	/**
	 * UsuarioBean.java matches and UsuarioController.java does not. The unescaped dots match any
	 * character.
	 */
	private static final String PATTERN = ".*(Bean).java$";

	public static void scan(SensorContext context) {
		ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", RULE));
		if (activeRule == null) {
			return;
		}

		// get sources paths
		ArrayList<File> BaseDirectory = FileSystemUtils.contextSources(context);

		// look for folder "jsf"
		for (File source : BaseDirectory) {
			LOGGER.debug("SJ1002: Buscando en: " + source.getAbsolutePath());
			// findDirSJ yields directory paths as strings. A null result skips this root.
			String[] FolderFound = FileSystemUtils.findDirSJ(source, FOLDERNAME);
			if (FolderFound != null) {
				// loop each folder found
				for (int i = 0; i < FolderFound.length; i++) {
					// check path to validate
					if (FolderFound[i]
							.contains(File.separator + "src" + File.separator + "main" + File.separator + "java"
									+ File.separator)) {
						// Only folders whose path holds src, main and java between separators are
						// checked. The separator must come before "src" too.
						File dir = new File(FolderFound[i]);
						// File.listFiles is not recursive and returns null when the path cannot be
						// listed, which the following test guards against.
						File[] files = dir.listFiles((dir1, name) -> name.matches( ".*.java$"));
						
						if (files != null) {
							for (File f : files) {
								
								if(!f.getName().matches(PATTERN)) {
									LOGGER.debug("{}: Error in filename: {}", RULE, f.getName());
									FileSystemSensor.createIssueOnProject(context, RULE,
											RULE + ": El nombre del archivo \"" + f.getName()
													+ "\" no cumple con la norma JSFMBeansImpl.");
								}
								
							}
						}
						
						
					}
				}
			}
		}

	}
}
