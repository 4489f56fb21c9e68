/*
 * Raises a project issue when a source directory of the analysis lacks a src/test/postman
 * directory. scan asks FileSystemUtils.findDir for that path under each directory from
 * contextSources and stops at the first miss, so a scan creates at most one issue.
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

public class SJ1057TESTServiciosRestCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1057TESTServiciosRestCheck.class);
    private static final String RULE_KEY = "SJ1057";

    /**
     * Built with File.separator, so the relative path uses the platform's native separator when
     * findDir looks for it.
     */
    private static final String RUTA = "src" + File.separator + "test" + File.separator + "postman";
    private static final String MENSAJE_ERROR_DIR = "No se encontrado el directorio src/main/resources/postman en el modulo test";

    public static void scan(SensorContext context) {

        ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", RULE_KEY));
        if (activeRule == null) {
            return;
        }
        List<File> BaseDirectory = FileSystemUtils.contextSources(context);
        for (File source : BaseDirectory) {

            String targetDirectory = FileSystemUtils.findDir(source, RUTA);

            // Si no se encuentra el directorio, el modulo se considera incorrecto.
            if (targetDirectory == null) {
                LOGGER.debug("{}: " + "(REPORT ISSUE) " + MENSAJE_ERROR_DIR, RULE_KEY);
                FileSystemSensor.createIssueOnProject(context, RULE_KEY, RULE_KEY + ": " + MENSAJE_ERROR_DIR);
                // Stops after the first missing directory, so later source directories are not
                // examined.
                break;
            }

        }

    }
}
