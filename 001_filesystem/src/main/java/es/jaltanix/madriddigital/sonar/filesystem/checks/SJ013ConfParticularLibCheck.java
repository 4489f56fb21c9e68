/*
 * When rule SJ013 is active, checks the module-specific properties files whose names are built
 * from the project key. Every source root is searched for application-<key>.properties and
 * queries-<key>.properties. A copy outside src/main/resources/conf raises an issue. A copy in
 * place is loaded and its keys are checked: query keys may not appear in the application file, and
 * only query keys may appear in the queries file. Last, each root's main/resources/conf directory
 * is listed and any other .properties file there is flagged. All issues are raised on the project
 * rather than on a file.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

public class SJ013ConfParticularLibCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ013ConfParticularLibCheck.class);

    public static void scan(SensorContext context) {
        // The rule is looked up in the "madriddigital-fs" repository. If it is not active in the
        // quality profile, the method returns before any search, so no issue is raised.
        ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", "SJ013"));
        if (activeRule == null) {
            return;
        }
        
        //get module name
        String moduleName = context.project().key();
        LOGGER.debug("SJ013: module name:  {}", moduleName);

        // With project key "gestion" the names are application-gestion.properties and
        // queries-gestion.properties. The same two names drive the search, the location test and
        // the final conf-directory comparison.
        String applicationPropertiesFilename = "application-" + moduleName + ".properties";
        String queriesPropertiesFilename = "queries-" + moduleName + ".properties";
        LOGGER.debug("SJ013: application properties to find: {}", applicationPropertiesFilename);
        LOGGER.debug("SJ013: query properties to find:       {}", queriesPropertiesFilename);

        // Matches from every root are gathered into one list before any of them is checked.
        List<File> roots = FileSystemUtils.contextSources(context);
        // application properties
        List<File> applicationPropertiesFiles = new ArrayList<>();
        for (File baseDir : roots) {
            applicationPropertiesFiles.addAll(FileSystemUtils.searchForFiles(baseDir, applicationPropertiesFilename));
        }
        if (applicationPropertiesFiles.isEmpty()) {
            LOGGER.debug("SJ013: no application properties file found");
        } else {
            //check each application properties
            for (File applicationPropertiesFile : applicationPropertiesFiles) {
                LOGGER.debug("SJ013: {} file found: {}", applicationPropertiesFilename, applicationPropertiesFile.getPath());
                String separator = File.separator;
                // The location test is a suffix match on the path string, built with the platform
                // separator. For example,
                // .../modulo/src/main/resources/conf/application-gestion.properties passes
                // wherever the module sits.
                String pathToValidate = "src" + separator + "main" + separator + "resources" + separator + "conf" + separator + applicationPropertiesFilename;
                if (applicationPropertiesFile.getPath().endsWith(pathToValidate)) {
                    LOGGER.debug("SJ013: {} is OK", applicationPropertiesFile.getPath());
                    // read application properties file
                    Properties properties = new Properties();
                    try {
                        LOGGER.debug("SJ013: loading properties: {}", applicationPropertiesFile.getPath());
                        // try-with-resources closes the stream before the keys are examined.
                        // Properties.load reads the stream as ISO 8859-1.
                        try (FileInputStream input = new FileInputStream(applicationPropertiesFile.getAbsolutePath())) {
                            properties.load(input);
                        }
                        // Each key starting with "queryCode." raises its own issue, so an
                        // application file holding three query keys yields three issues.
                        for (String key : properties.stringPropertyNames()) {
                            if (key.startsWith("queryCode.")) {
                                FileSystemSensor.createIssueOnProject(context, "SJ013",
                                        "SJ013: Las propiedades son referentes a consultas \"" + key + "\", tienen que estar en el properties " + queriesPropertiesFilename);
                            }
                        }
                    } catch (IOException ex) {
                        // A read failure is only logged. No issue is raised and the loop goes on
                        // to the next file.
                        LOGGER.error("SJ013: unable to check application properties file", ex);
                    }
                } else {
                    LOGGER.debug("SJ013: {} is WRONG", applicationPropertiesFile.getPath());
                    // One issue is raised for each misplaced copy found.
                    FileSystemSensor.createIssueOnProject(context, "SJ013",
                            "SJ013: El fichero " + applicationPropertiesFilename + " no se encuentra en el directorio src/main/resources/conf");
                }
            }
        }
        // queries properties
        List<File> queriesPropertiesFiles = new ArrayList<>();
        // The same search and location test as above are repeated for the queries file name.
        for (File baseDir : roots) {
            queriesPropertiesFiles.addAll(FileSystemUtils.searchForFiles(baseDir, queriesPropertiesFilename));
        }
        if (queriesPropertiesFiles.isEmpty()) {
            LOGGER.debug("SJ013: no queries properties file found");
        } else {
            //check each queries properties
            for (File queriesPropertiesFile : queriesPropertiesFiles) {
                LOGGER.debug("SJ013: {} file found: {}", queriesPropertiesFilename, queriesPropertiesFile.getPath());
                String separator = File.separator;
                String pathToValidate = "src" + separator + "main" + separator + "resources" + separator + "conf" + separator + queriesPropertiesFilename;
                if (queriesPropertiesFile.getPath().endsWith(pathToValidate)) {
                    LOGGER.debug("SJ013: {} is OK", queriesPropertiesFile.getPath());
                    // read queries properties file
                    Properties properties = new Properties();
                    try {
                        LOGGER.debug("SJ013: loading properties: {}", queriesPropertiesFile.getPath());
                        try (FileInputStream input = new FileInputStream(queriesPropertiesFile.getAbsolutePath())) {
                            properties.load(input);
                        }
                        for (String key : properties.stringPropertyNames()) {
                            // The prefix includes the dot. "queryCode.listado" passes, while
                            // "listado" or "queryCodeListado" each raise an issue.
                            if (!key.startsWith("queryCode.")) {
                                LOGGER.debug("SJ013: wrong property found: {}", key);
                                FileSystemSensor.createIssueOnProject(context, "SJ013",
                                        "SJ013: Las entradas de " + queriesPropertiesFilename + " tienen que comenzar por \"queryCode\". La entrada \"" + key + "\" es incorrecta");
                            }
                        }
                    } catch (IOException ex) {
                        // As above, a read failure is logged and the next file is checked.
                        LOGGER.error("SJ013: unable to check application properties file", ex);
                    }
                } else {
                    LOGGER.debug("SJ013: {} is WRONG", queriesPropertiesFile.getPath());
                    FileSystemSensor.createIssueOnProject(context, "SJ013",
                            "SJ013: El fichero " + queriesPropertiesFilename + " no se encuentra en el directorio src/main/resources/conf");
                }
            }
        }

        //Filesystem: properties in src/main/resources/conf
        for (File baseDir : roots) {
            String separator = File.separator;
            // This directory is the root's absolute path plus main/resources/conf. Unlike the
            // suffix test above, no "src" segment is added here.
            File confDir = new File(baseDir.getAbsolutePath() + separator + "main" + separator + "resources" + separator + "conf");
            if (confDir.exists()) {
                File[] confFiles = confDir.listFiles();
                LOGGER.debug("SJ013: checking /src/main/resources/conf/");
                for (File confFile : confFiles) {
                    LOGGER.debug("SJ013: checking {}", confFile.getName());
                    // Only .properties files are judged, and names are compared ignoring case, so
                    // Application-Gestion.properties is accepted. Files with other extensions in
                    // the directory are ignored.
                    if (confFile.getName().endsWith(".properties")) {
                        if (!confFile.getName().equalsIgnoreCase(applicationPropertiesFilename)
                                && !confFile.getName().equalsIgnoreCase(queriesPropertiesFilename)) {
                            LOGGER.debug("SJ013: wrong properties file found: {}", confFile.getName());
                            FileSystemSensor.createIssueOnProject(context, "SJ013", "SJ013: Fichero de configuración \""
                                    + confFile.getName() + "\" incorrecto. El fichero con variables de aplicación debe ser \""
                                    + applicationPropertiesFilename + "\" y el fichero con variables referentes a consultas debe ser \""
                                    + queriesPropertiesFilename + "\"");
                        }
                    }
                }
            }
        }
    }

}
