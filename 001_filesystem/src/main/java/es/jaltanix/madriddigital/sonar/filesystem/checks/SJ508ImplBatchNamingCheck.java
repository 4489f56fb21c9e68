/*
 * Raises a project-level issue when rule SJ508_1 is active and the project key does not match the
 * batch naming pattern.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

public class SJ508ImplBatchNamingCheck {

	private static final String RULE = "SJ508_1";

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ508ImplBatchNamingCheck.class);

	/**
	 * matches needs the whole key to fit. abc_batch and abc_batch_jobs pass. abcde_batch fails on
	 * its five-character prefix, abc_batch__x fails on its empty part, and abc_batch:web fails
	 * because each extra part must start with an underscore.
	 */
	private static final String PATTERN = "[a-zA-Z0-9]{1,4}_batch(_[^_]+)*";

	public static void scan(SensorContext context) {
		ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", RULE));
		if (activeRule == null) {
			return;
		}

		String baseName = context.project().key();
        
        LOGGER.debug("{}: Checking naming convention... {}", RULE, baseName);

		// Expected: up to 4 alphanumeric characters, "_batch" and optional "_xxx" parts
		if (!baseName.matches(PATTERN)) {
			FileSystemSensor.createIssueOnProject(context, RULE, RULE + ": La nomenclatura del módulo batch '" + baseName + "' no es correcta");
		}
	}
}
