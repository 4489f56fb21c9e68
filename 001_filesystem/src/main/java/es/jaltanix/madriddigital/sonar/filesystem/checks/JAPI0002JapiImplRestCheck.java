/*
 * Reports a project-level issue when the analysed project's key does not fit the rest module
 * naming pattern, and does so only while rule JAPI0002 of repository madriddigital-fs is active.
 * The single static scan method reads the key from the SensorContext, tests it against PATTERN and
 * passes any failure to FileSystemSensor.createIssueOnProject.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;
import org.sonar.check.Rule;

@Rule(key = "JAPI0002", name = "Nomenclatura del módulo rest",
        description = "La clave del proyecto debe seguir la nomenclatura del módulo rest: de 1 a 4 letras o dígitos seguidos de "
                + "\"_rest\", p. ej. \"ab12_rest\" o \"ab12_rest_v1_api\".")
public class JAPI0002JapiImplRestCheck {
    
    protected static final String RULE_KEY = "JAPI0002";
        
    private static final Logger LOGGER = LoggerFactory.getLogger(JAPI0002JapiImplRestCheck.class);
    
    // Pattern for the rest module name
    private static final String PATTERN = "[a-zA-Z0-9]{1,4}_rest(_[^_]+)*";

    /**
     * Checks that the project key follows the rest module naming pattern.
     */
    public static void scan(SensorContext context) {
        
        // find returns null when the rule is not active in the quality profile; then nothing is
        // checked or logged.
        ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", RULE_KEY));
        if (activeRule != null) {
            
            LOGGER.debug("JAPI0002: --------> ### Active Rule & Scanning code... ###");
            
            // Get project key
            String baseName = context.project().key();
            
            // Verify pattern
            if (!baseName.matches(PATTERN)) { 
                // Reached when matches fails, because the whole key must match: "ab12_rest_v1_api"
                // passes, while "abcde_rest" has five leading characters and "ab_rest_" ends in an
                // empty segment, so both are reported.
                LOGGER.debug("JAPI0002: (REPORT ISSUE) La nomenclatura del módulo rest '" + baseName  + "' no es correcta");
                FileSystemSensor.createIssueOnProject(context, RULE_KEY, "JAPI0002: La nomenclatura del módulo rest '" + baseName  + "' no es correcta");
            }
            
        }
            
    }

}
