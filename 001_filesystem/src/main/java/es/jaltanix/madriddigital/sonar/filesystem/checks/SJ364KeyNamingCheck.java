/*
 * Checks, when rule SJ364 is active, that the HTTPS keystore named in each environment.properties
 * under the project's source directories follows a prefix-and-suffix naming scheme. The expected
 * prefix comes from the project key. The expected suffix depends on whether the properties file
 * sits under a produccion directory. Each file is loaded in its own try block, so a read failure
 * is logged and the scan moves on to the next file. Each mismatch raises one project-level issue
 * through FileSystemSensor.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

public class SJ364KeyNamingCheck {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ364KeyNamingCheck.class);

	// Constants
	private static final String SUFFIX_PROD=			"_prod.p12";
	private static final String SUFFIX_NOPROD=			"_noprod.p12";

	/**
	 * Separators on both sides mean only a whole path segment named produccion matches, not a
	 * folder such as preproduccion or produccion2.
	 */
	private static final String PRODUCCION_PATH = File.separator + "produccion" + File.separator;

	/**
	 * Comprueba que, en el fichero de propiedades environment.properties, el 
	 * keystore de https esté nombrado correctamente.
	 * 
	 * Puede ser:
	 * - para entornos productivos:    	prefijo + "_" + ... + "_prod.p12"
	 * - para el resto de entornos:    	prefijo + "_" + ... + "_noprod.p12"
	 * 
	 * @param context
	 */
	public static void scan(SensorContext context) {
		ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", "SJ364"));
		if (activeRule == null) {
			return;
		}

    	// Get project key
    	String projectKey = context.project().key();
    	// Example: the key abc_web_portal gives the prefix abc, so keystores must start with abc_.
    	// A key with no underscore is used whole.
    	String moduleName = projectKey;
    	if (projectKey.contains("_")){
    		// Keep only the prefix before the first "_"
    		moduleName = projectKey.substring(0, projectKey.indexOf("_"));
    	}
   
        List<File> directories = FileSystemUtils.contextSources(context);
		for (File directory : directories) {
			LOGGER.debug("SJ364: Checking keystores for {} in environment.properties files: {}", moduleName, directory.getName());
			List<File> environmentPropertiesFiles = FileSystemUtils.searchForFiles(directory, "environment.properties");
			for (File environmentPropertiesFile : environmentPropertiesFiles) {
				Properties environmentProperties = new Properties();
				try {
					LOGGER.debug("SJ364: loading properties: {}", environmentPropertiesFile.getPath());
					try (FileInputStream input = new FileInputStream(environmentPropertiesFile.getAbsolutePath())) {
						environmentProperties.load(input);
					}
					// A file without https.keystore.path raises no issue, because the naming test
					// runs only when that key is present.
					if (environmentProperties.containsKey("https.keystore.path")) {
						String keystoreValue = environmentProperties.getProperty("https.keystore.path");
						// Example: under the produccion folder, abc_server_prod.p12 passes.
						// abc_server_noprod.p12 fails the suffix test, and xyz_server_prod.p12
						// fails the prefix test.
						if (environmentPropertiesFile.getAbsolutePath().contains(PRODUCCION_PATH)) {
							// Production environment
							if (    !keystoreValue.startsWith(moduleName + "_")
								 || !keystoreValue.endsWith(SUFFIX_PROD))
							{
								LOGGER.debug("SJ364: wrong keystore found: {}", keystoreValue);
								FileSystemSensor.createIssueOnProject(context, "SJ364", "SJ364: La nomenclatura del KeyStore \"" + keystoreValue + "\" para entornos productivos no es correcta");
							} else {
								LOGGER.debug("SJ364: {} is OK", keystoreValue);
							}
						} else {
							// No production environments
							if (    !keystoreValue.startsWith(moduleName + "_")
								 || !keystoreValue.endsWith(SUFFIX_NOPROD))
							{
								LOGGER.debug("SJ364: wrong keystore found: {}", keystoreValue);
								FileSystemSensor.createIssueOnProject(context, "SJ364", "SJ364: La nomenclatura del KeyStore \"" + keystoreValue + "\" para entornos no productivos no es correcta");								
							} else {
								LOGGER.debug("SJ364: {} is OK", keystoreValue);
							}
						}
					}
			    } catch (IOException e) {
			    	LOGGER.error("SJ364: unable to check environment.properties file", e);
			    }
			}
		}
	}

}
