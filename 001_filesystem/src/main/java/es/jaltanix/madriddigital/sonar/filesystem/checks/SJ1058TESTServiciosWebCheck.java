/*
 * Reports one project-level SJ1058 issue when any source directory from
 * FileSystemUtils.contextSources lacks a src/test/soapui subdirectory. scan first returns early
 * unless the rule is active in the madriddigital-fs repository. It then asks
 * FileSystemUtils.findDir for the path in each directory and treats a null result as not found.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

/**
 * <code>SJ1058</code> Debe existir un directorio 'soapui' con los test de los web services.
 */
public class SJ1058TESTServiciosWebCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1058TESTServiciosWebCheck.class);

    private static final String RULE_KEY = "SJ1058";
        
    /**
     * Built with File.separator, so the relative path handed to findDir matches the host platform,
     * e.g. src\test\soapui on Windows.
     */
    private static final String RUTA = "src" + File.separator + "test" + File.separator + "soapui";
    private static final String MENSAJE_ERROR_DIR = "No se encontrado el directorio src/main/resources/soapui en el modulo test";

    public static void  scan(SensorContext context) {

        ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", RULE_KEY));
        if (activeRule == null) {
            //La regla no esta activada
            return;
        }

        List<File> BaseDirectory = FileSystemUtils.contextSources(context);	

        Iterator<File> it = BaseDirectory.iterator();
        File source;
        
        // Se informa una unica incidencia en cuanto un directorio fuente no contiene la ruta
        while (it.hasNext()) {
            source = it.next();
            String nuevaRuta = FileSystemUtils.findDir(source, RUTA);
            if (nuevaRuta == null) {
                LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) " + MENSAJE_ERROR_DIR);
                FileSystemSensor.createIssueOnProject(context, RULE_KEY, RULE_KEY + ": " + MENSAJE_ERROR_DIR);
                // Stopping at the first miss keeps it to one issue per scan even when several
                // source directories lack the folder; an empty source list raises no issue at all.
                break;
            }
        }
    }
}
