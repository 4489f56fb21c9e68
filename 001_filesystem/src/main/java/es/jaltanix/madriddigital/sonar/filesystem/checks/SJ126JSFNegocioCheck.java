/*
 * Flags each line of a JSF page that contains the scriptlet opener <% as an SJ126_2 issue on that
 * file, at that line. scan reads the file line by line through the InputFile stream, counting from
 * 1. If reading fails it logs an error and stops, keeping any issues already raised.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

/**
 * <code>SJ126_2</code> Se prohibe incluir código Java en páginas JSF.
 */
public class SJ126JSFNegocioCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ126JSFNegocioCheck.class);

    public static void scan(SensorContext context, InputFile inputFile) {
        String ruleKey = "SJ126_2";
        ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", ruleKey));
        if (activeRule == null) {
            //La regla no esta activada
            return;
        }

        // Starts at 1 because issue lines are 1-based; it is incremented right after each
        // readLine, so it always numbers the line now held in content.
        int lineNumber = 1;
        LOGGER.debug(ruleKey + ": analyzing {}", inputFile.filename());
        // The reader decodes with the platform default charset and is closed by try-with-resources
        // even when an issue call throws.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputFile.inputStream()))) {
            String content = reader.readLine();
            while (content != null) {
                // A line holding several <% markers still yields a single issue.
                if (content.contains("<%")) {
                    LOGGER.debug(ruleKey + ": {} line: {}", inputFile.filename(), content);
                    LOGGER.debug(ruleKey + ": Found tag <% with Java Code!");
                    FileSystemSensor.createIssueOnFile(context, inputFile, ruleKey, "SJ126: Está prohibido incluir código java en páginas JSF", lineNumber);
                }
                content = reader.readLine();
                lineNumber++;
            }
        } catch (IOException ex) {
            LOGGER.error(ruleKey + ": Unable to load xhtml file", ex);
        }
    }

}
