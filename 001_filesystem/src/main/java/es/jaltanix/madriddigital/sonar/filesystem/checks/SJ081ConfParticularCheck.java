/*
 * When rule SJ081 is active, checks the generic application.properties and queries.properties
 * files of each source root. A file whose path ends in src/main/resources/conf/<name> is loaded
 * and checked. The application file must define each of the seven required app.url keys, and the
 * queries file may only hold keys starting with "queryCode.". Copies found anywhere else are
 * skipped without an issue. Issue messages carry the file path with the project base directory
 * removed. The module name is only logged.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

public class SJ081ConfParticularCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ081ConfParticularCheck.class);
    private static final String APPLICATION_PROPERTIES = "application.properties";
    private static final String QUERIES_PROPERTIES = "queries.properties";
    /**
     * One issue is raised per missing key. For example, a file lacking app.url.login and
     * app.url.logout yields two issues.
     */
    private static final List<String> REQUIRED_PROPERTIES = Arrays.asList(
        "app.url.porDefecto", "app.url.noAutorizado", "app.url.login", "app.url.logout", "app.url.cert.error",  "app.url.cert.noAutorizado", "app.url.errores.sesionExpirada");

    public static void scan(SensorContext context) {
        ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", "SJ081"));
        if (activeRule == null) {
            return;
        }

        //get module name
        String moduleName = context.project().key();
        LOGGER.debug("SJ081: module name:  {}", moduleName);
        
        LOGGER.debug("SJ081: application properties to find: {}", APPLICATION_PROPERTIES);
        LOGGER.debug("SJ081: query properties to find:       {}", QUERIES_PROPERTIES);

        List<File> roots = FileSystemUtils.contextSources(context);
        // Unlike SJ013, the search and the checks run root by root rather than after gathering all
        // matches.
        for (File baseDir : roots) {
	        // application properties
	        List<File> applicationPropertiesFiles = FileSystemUtils.searchForFiles(baseDir, APPLICATION_PROPERTIES);
	        if (applicationPropertiesFiles.isEmpty()) {
	            LOGGER.debug("SJ081: no application.properties file found");
	        } else {
	            for (File applicationPropertiesFile : applicationPropertiesFiles) {
	                LOGGER.debug("SJ081: {} file found: {}", APPLICATION_PROPERTIES, applicationPropertiesFile.getPath());
	                String separator = File.separator;
	                String pathToValidate = "src" + separator + "main" + separator + "resources" + separator + "conf" + separator + APPLICATION_PROPERTIES;
	                // There is no else branch here, so a file outside the conf directory is simply
	                // ignored.
	                if (applicationPropertiesFile.getPath().endsWith(pathToValidate)) {
	                    // StringUtils.remove deletes every occurrence of the base directory
	                    // string. Base /work/proj and file
	                    // /work/proj/web/src/main/resources/conf/application.properties give
	                    // /web/src/main/resources/conf/application.properties.
	                    String applicationPropertiesPath = StringUtils.remove(applicationPropertiesFile.getAbsolutePath(), context.fileSystem().baseDir().getPath());
	                    LOGGER.debug("SJ081: {} is OK", applicationPropertiesPath);
	                    // read application properties file
	                    Properties properties = new Properties();
	                    try {
	                        LOGGER.debug("SJ081: loading properties: {}", applicationPropertiesFile.getPath());
	                        try (FileInputStream input = new FileInputStream(applicationPropertiesFile.getAbsolutePath())) {
	                            properties.load(input);
	                        }
	                        for (String requiredProperty : REQUIRED_PROPERTIES) {
	                        	// Only the key's presence is tested. A line such as
	                        	// "app.url.login=" loads the key with an empty value, so it counts
	                        	// as present.
	                        	if (!properties.containsKey(requiredProperty)) {
	                        		FileSystemSensor.createIssueOnProject(context, "SJ081",
	    	                                "SJ081: Falta la siguiente entrada de configuración: " + requiredProperty + " (" + applicationPropertiesPath + ")");
	                        	}
	                        }
	                    } catch (IOException ex) {
	                        LOGGER.error("SJ081: unable to check application properties file", ex);
	                    }
	                } 
	            }
	        }
	        // queries properties
	        List<File> queriesPropertiesFiles =  FileSystemUtils.searchForFiles(baseDir, QUERIES_PROPERTIES);
	        if (queriesPropertiesFiles.isEmpty()) {
	            LOGGER.debug("SJ081: no queries.properties file found");
	            // continue moves on to the next root, which is still processed.
	            continue;
	        } else {
	            //check each queries properties
	            for (File queriesPropertiesFile : queriesPropertiesFiles) {
	                LOGGER.debug("SJ081: {} file found: {}", QUERIES_PROPERTIES, queriesPropertiesFile.getPath());
	                String separator = File.separator;
	                String pathToValidate = "src" + separator + "main" + separator + "resources" + separator + "conf" + separator + QUERIES_PROPERTIES;
	                if (queriesPropertiesFile.getPath().endsWith(pathToValidate)) {
	                    String queriesPropertiesPath = StringUtils.remove(queriesPropertiesFile.getAbsolutePath(), context.fileSystem().baseDir().getPath());
	                    LOGGER.debug("SJ081: {} is OK", queriesPropertiesPath);
	                    // read queries properties file
	                    Properties properties = new Properties();
	                    try {
	                        LOGGER.debug("SJ081: loading properties: {}", queriesPropertiesFile.getPath());
	                        try (FileInputStream input = new FileInputStream(queriesPropertiesFile.getAbsolutePath())) {
	                            properties.load(input);
	                        }
	                        for (String key : properties.stringPropertyNames()) {
	                            // The dot is part of the required prefix, so "queryCodeX" is
	                            // reported as well.
	                            if (!key.startsWith("queryCode.")) {
	                                LOGGER.debug("SJ081: wrong property found: {}", key);
	                                FileSystemSensor.createIssueOnProject(context, "SJ081",
	                                        "SJ081: Las entradas de " + queriesPropertiesPath + " tienen que comenzar por \"queryCode\". La entrada \"" + key + "\" es incorrecta");
	                            }
	                        }
	                    } catch (IOException ex) {
	                        // A read failure is logged and the next queries file is checked.
	                        LOGGER.error("SJ301: unable to check application properties file", ex);
	                    }
	                } 
	            }
	        }
      }
    }
}
