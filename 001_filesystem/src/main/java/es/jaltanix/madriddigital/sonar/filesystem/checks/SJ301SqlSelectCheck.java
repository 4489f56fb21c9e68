package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;
import org.sonar.check.Rule;

/**
 * Comprueba que en el <em>queries.properties</em> no existan sentencias
 * SQL-DDL ni sentencias SQL-DML con la cláusula <strong>SELECT</strong> que no
 * respeten los siguientes criterios:
 * 
 * <ul>
 * 	<li>Información sensible no puede seleccionarse con SELECT *</li>
 * 	<li>El uso de la cláusula FOR UPDATE sin agregar la cláusula NOWAIT forzará al usuario a esperar por un lock</li>
 * </ul>
 */
@Rule(key = "SJ301", name = "Sentencias SQL no permitidas en queries.properties",
		description = "Comprueba que en el <em>queries.properties</em> no existan sentencias SQL-DDL ni sentencias SQL-DML "
				+ "con la cláusula <strong>SELECT</strong> que no respeten los siguientes criterios:<ul>"
				+ "<li>Información sensible no puede seleccionarse con SELECT *</li>"
				+ "<li>El uso de la cláusula FOR UPDATE sin agregar la cláusula NOWAIT forzará al usuario a esperar por un lock</li></ul>")
public class SJ301SqlSelectCheck {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ301SqlSelectCheck.class);

	/**
	 * Runs only when rule SJ301 of repository "madriddigital-fs" is active; every
	 * queries.properties under each source directory is checked.
	 */
	public static void scan(SensorContext context) {
		ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", "SJ301"));
		if (activeRule == null) {
			return;
		}
		List<File> directories = FileSystemUtils.contextSources(context);
		for (File directory : directories) {
			LOGGER.debug("SJ301: Looking for queries.properties files... {}", directory.getName());
			List<File> files = FileSystemUtils.searchForFiles(directory, "queries.properties");
			for (File file : files) {
				findForbiddenQueries(file, context);
			}
		}
	}

	/**
	 * Busca en el fichero `queries.properties` sentencias SQL-DDL y sentencias
	 * `SELECT` que seleccionen todos los campos o que utilicen cláusulas
	 * `FOR UPDATE` sin `NOWAIT`.
	 * 
	 * @param file    {@link File} a revisar
	 * @param context {@link SensorContext}
	 */
	private static void findForbiddenQueries(File file, SensorContext context) {
		// Strips the base directory prefix so messages show a project-relative path; if the file
		// lies outside baseDir the absolute path stays as is.
		String relativePath = StringUtils.remove(file.getAbsolutePath(), context.fileSystem().baseDir().getPath());
		Properties queriesProperties = new Properties();
		try {
			LOGGER.debug("SJ301: loading queries properties: {}", relativePath);
			try (FileInputStream input = new FileInputStream(file.getAbsolutePath())) {
				queriesProperties.load(input);
			}
			// Property order follows the Properties key set, so issue order is not tied to line
			// order in the file.
			for (String propertyName : queriesProperties.stringPropertyNames()) {
				String propertyValue = queriesProperties.getProperty(propertyName);
				// Splits on single spaces only; tabs, line breaks or "SELECT*" stay glued inside
				// one token and are not recognised.
				StringTokenizer propertyTokenizer = new StringTokenizer(propertyValue, " ");
				String token = null;
				while (propertyTokenizer.hasMoreTokens()) {
					token = propertyTokenizer.nextToken();
					// Any CREATE, DROP or ALTER token anywhere in the value raises an issue, one
					// per occurrence, even inside a longer statement.
					if (token.equalsIgnoreCase("CREATE") 
							|| token.equalsIgnoreCase("DROP") 
							|| token.equalsIgnoreCase("ALTER"))
					{
						FileSystemSensor.createIssueOnProject(context, "SJ301", "SJ301: No se admiten sentencias SQL-DDL (detectada en la propiedad '" + propertyName + "' del fichero '" + relativePath + "')");
					} else if (token.equalsIgnoreCase("SELECT")) {
						// Only the token right after SELECT is examined, so "SELECT a, * FROM t"
						// is not reported.
						if (propertyTokenizer.hasMoreTokens()) {
							token = propertyTokenizer.nextToken();
							if (token.equals("*")) {
								FileSystemSensor.createIssueOnProject(context, "SJ301", "SJ301: No se admiten sentencias SELECT * (detectada en la propiedad '" + propertyName + "' del fichero '" + relativePath + "')");
							}
						}
					}
					// A FOR UPDATE anywhere in the statement needs a NOWAIT after it.
					if (token.equalsIgnoreCase("FOR")) {
						if (propertyTokenizer.hasMoreTokens()) {
							token = propertyTokenizer.nextToken();
							if (token.equalsIgnoreCase("UPDATE")) {
								boolean hasNOWAIT = false;
								while (propertyTokenizer.hasMoreTokens()) {
									token = propertyTokenizer.nextToken();
									if (token.equalsIgnoreCase("NOWAIT")) {
										hasNOWAIT = true;
									}
								}
								if (!hasNOWAIT) {
									FileSystemSensor.createIssueOnProject(context, "SJ301", "SJ301: No se admiten sentencias SELECT FOR UPDATE sin la clausula NOWAIT (detectada en la propiedad '" + propertyName + "' del fichero '" + relativePath + "')");
								}
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// A read failure is logged and skips the rest of this file; other files are still
			// scanned.
			LOGGER.error("SJ301: Unable to load queries.properties", e);
		}
	}

}
