/*
 * Reports keys of a module's conf/application.properties file that match neither an allowed prefix
 * nor the project's module name. scan runs once per input file. It returns early when rule SJ1005
 * is inactive or the file is not application.properties under src/main/resources/conf. Otherwise
 * it derives the module name from the project key, loads the properties and raises one file issue
 * per offending key, at the line FileSystemUtils.findLine locates. The separator used to cut the
 * project key is static state set through setSeparator, so it affects every later scan.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import com.google.common.annotations.VisibleForTesting;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

public class SJ1005CONFNomenclaturaCheck {

    private static final String RULE = "SJ1005";
    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1005CONFNomenclaturaCheck.class);

    private static final String Folder = "src/main/resources/conf";
    private static final String FileName = "application.properties";
    private static String Separator = "_";

    /**
     * Compared with the text before the first dot of a key, so "hibernate.show_sql" passes through
     * "hibernate", while "MENU_XML_FILE" only passes as a whole key without dots.
     */
    private static final List<String> VALID_PROPERTIES = Arrays.asList("app", "hibernate", "jersey", "MENU_XML_FILE", "atlas", "application");

    public static void scan(SensorContext context, InputFile inputFile) {

        ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", RULE));
        if (activeRule == null) {
            return;
        }

        String filename = inputFile.filename();
        // Removing the base directory's path from the file URI path leaves a project-relative
        // path, tested below with a plain substring check.
        String relativePath = StringUtils.remove(inputFile.uri().getPath(), context.fileSystem().baseDir().getPath());
        if (!FileName.equals(filename) || !relativePath.contains(Folder)) {
            return;
        }

        String projectName = context.project().key();
        // split takes a regex and returns the whole key when the separator is absent. Example: key
        // "gestion_web" with "_" gives "gestion", so the pattern becomes "^gestion..*$", which
        // needs at least one character after the module name: "gestion.url" passes, a bare
        // "gestion" does not.
        String moduloName = projectName.split(Separator)[0];
        String pattern = "^" + moduloName + "..*$";

        try {
        	//Get file from resources folder
            Properties Prop = new Properties();
            try (InputStream input = inputFile.inputStream()) {
                Prop.load(input);
            }

            for (String key : Prop.stringPropertyNames()) {
                // A key is reported only when both tests fail: its first dot segment is not in the
                // list and it does not start with the module name.
                if (!VALID_PROPERTIES.contains(key.split("\\.")[0]) && !key.matches(pattern)) {
                	LOGGER.debug(RULE + ": " + filename + ": ERROR: La variable " + key + " NO tiene una nomenclatura correcta.");
            		int numLinea = FileSystemUtils.findLine(inputFile, key);
                    FileSystemSensor.createIssueOnFile(context, inputFile, RULE, RULE + ": La variable " + key + " no tiene una nomenclatura correcta.", numLinea);
                }
            }

        } catch (IOException e) {
        	// A read failure is logged and no issue is raised for this file.
        	LOGGER.error(RULE+": application.properties: FALLO FICHERO.", e);
        }
    }

    /**
     * Changes the separator for every later scan. The value is used as a regex by split, so
     * characters such as "." or "|" must be escaped.
     */
    @VisibleForTesting
    public static void setSeparator(String separator) {
        SJ1005CONFNomenclaturaCheck.Separator = separator;
    }
}
