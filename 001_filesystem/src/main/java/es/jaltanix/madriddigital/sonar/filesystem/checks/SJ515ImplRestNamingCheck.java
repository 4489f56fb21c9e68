/*
 * Raises a project-level issue when rule SJ515_1 is active and the whole project key does not
 * match the rest naming pattern.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

public class SJ515ImplRestNamingCheck {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ515ImplRestNamingCheck.class);

	/**
	 * Example: abc_rest and abc_rest_api pass. abc_rest_ fails because each extra part needs at
	 * least one non-underscore character, and abcde_rest fails on its five-character prefix.
	 */
	private static final String PATTERN = "[a-zA-Z0-9]{1,4}_rest(_[^_]+)*";

	public static void scan(SensorContext context) {
		ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", "SJ515_1"));
		if (activeRule == null) {
			return;
		}

		String baseName = context.project().key();
        
        LOGGER.debug("SJ515_1: Checking naming convention... {}", baseName);

		// Expected: up to 4 alphanumeric characters, "_rest" and optional "_xxx" parts
		if (!baseName.matches(PATTERN)) {
			FileSystemSensor.createIssueOnProject(context, "SJ515_1", "SJ515: La nomenclatura del módulo rest '" + baseName + "' no es correcta");
		}
	}

}
