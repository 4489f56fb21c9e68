/*
 * Reports a project issue under rule key SJ007_1 when the project key does not fit the web service
 * module pattern: one to four letters or digits, then "_ws", then optional segments that each
 * start with "_" and contain no further underscores. Nothing is checked while that rule is
 * inactive.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

public class SJ007ImplWsNamingCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ007ImplWsNamingCheck.class);

    // Pattern for the web service module name
    private static final String PATTERN = "[a-zA-Z0-9]{1,4}_ws(_[^_]+)*";

    /**
     * Checks that the project key follows the web service module naming pattern.
     */
    public static void scan(SensorContext context) {
        ActiveRule activeRule = context.activeRules()
                .find(RuleKey.of("madriddigital-fs", "SJ007_1"));
        if (activeRule == null) {
            return;
        }

        // Get project key
        String baseName = context.project().key();
        LOGGER.debug("SJ007_1: Checking naming convention... {}", baseName);

        // Verify pattern
        if (!baseName.matches(PATTERN)) {
            // The whole key must match: "ab12_ws_v1" passes, while "ab12_wsx" and "ab12_rest" are
            // reported.
            FileSystemSensor.createIssueOnProject(context, "SJ007_1",
                    "SJ007: La nomenclatura del módulo '" + baseName + "' no es correcta para un servicio web");
        }
    }
}
