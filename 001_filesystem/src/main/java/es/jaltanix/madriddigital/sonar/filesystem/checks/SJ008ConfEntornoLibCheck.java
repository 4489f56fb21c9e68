/*
 * When rule SJ008 is active, collects every environment.properties file under all source
 * directories. It raises one project issue for each file whose path contains src, main and
 * resources joined by the platform separator. Files found elsewhere are searched but not reported,
 * and an empty result is only logged at debug level.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

public class SJ008ConfEntornoLibCheck {
    private static final Logger LOGGER = LoggerFactory.getLogger(SJ008ConfEntornoLibCheck.class);

    /**
     * Reports every environment.properties file found under src/main/resources.
     */
    public static void scan(SensorContext context) {
        ActiveRule activeRule = context.activeRules()
                .find(RuleKey.of("madriddigital-fs", "SJ008"));
        if (activeRule == null) {
            return;
        }

        // Get paths of sources
        List<File> directories = FileSystemUtils.contextSources(context);
        List<File> environmentFiles = new ArrayList<>();
        for (File directory : directories) {
            // Find environment files
            LOGGER.debug("SJ008: Looking for environment.properties file... {}", directory.getAbsolutePath());
            environmentFiles.addAll(FileSystemUtils.searchForFiles(directory, "environment.properties"));
        }

        // Report every environment file found under src/main/resources
        if (environmentFiles.isEmpty()) {
            LOGGER.debug("SJ008: no environment.properties file found");
        } else {
            for (File file : environmentFiles) {
                // The test is built with File.separator, so on Windows it looks for
                // "\src\main\resources" and elsewhere for "/src/main/resources". For example,
                // ".../lib/src/main/resources/environment.properties" is reported.
                if (file.getPath()
                        .contains(File.separator + "src" + File.separator + "main" + File.separator + "resources")) {
                    LOGGER.debug("SJ008: environment.properties file found: {}", file.getPath());
                    // The message shows the path relative to the project by cutting the base
                    // directory's absolute path out of the file path; if the file path does not
                    // contain that string, the full path is kept.
                    FileSystemSensor.createIssueOnProject(context, "SJ008",
                            "SJ008: Las variables que son dependientes del entorno, se incluirán en el fichero enviroment.properties "
                                    + "de la aplicación que utilice la librería y no en "
                                    + file.getPath().replace(context.fileSystem().baseDir().getAbsolutePath(), ""));
                }
            }
        }
    }

}
