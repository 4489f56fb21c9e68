/*
 * Raises a project-level issue when rule SJ511_1 is active and the project key either breaks the
 * web naming pattern or ends in web, in any letter case.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

public class SJ511ImplWebNamingCheck {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ511ImplWebNamingCheck.class);

	/**
	 * At least one underscore part is required, so abc fails and abc_portal passes. abc_portal_web
	 * matches the pattern but is still rejected by the web suffix test.
	 */
	private static final String PATTERN = "[a-zA-Z0-9]{1,4}(_[^_]+)+";

	public static void scan(SensorContext context) {
		ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", "SJ511_1"));
		if (activeRule == null) {
			return;
		}

		String baseName = context.project().key();
        
        LOGGER.debug("SJ511: Checking naming convention... {}", baseName);

		// Expected: up to 4 alphanumeric characters followed by one or more "_xxx" parts, not ending in "web"
		if (!baseName.matches(PATTERN) || baseName.toLowerCase().endsWith("web")) {
			FileSystemSensor.createIssueOnProject(context, "SJ511_1", "SJ511: La nomenclatura del módulo web '" + baseName + "' no es correcta");
		}
	}

}
