/*
 * Checks where i18n properties files live and how they are named, for rule SJ127_1. scan computes
 * a path relative to the project base directory and runs four independent tests.
 * messages/atlasOverride files must sit under src/main/resources/msg/, and that folder may hold
 * only such files. Suffixed names must match the length of the messages_xx or atlasOverride_xx
 * pattern. The first two tests exclude each other, as do the last two, so one file raises at most
 * two issues.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

/**
 * <code>SJ127_1</code> Internacionalización en páginas JSF.
 */
public class SJ127JSFInternacionalizacionCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ127JSFInternacionalizacionCheck.class);

    /**
     * Only the length is compared, not the characters: messages_es.properties (22 chars) passes,
     * messages_esp.properties (23) fails, and any other 22-char name starting with messages_ also
     * passes.
     */
    private static final int MESSAGES_FILENAME_SIZE = "messages_xx.properties".length(); // 22
    private static final int ATLASOVERRIDE_FILENAME_SIZE = "atlasOverride_xx.properties".length(); // 27

    public static void scan(SensorContext context, InputFile inputFile) {
        String ruleKey = "SJ127_1";

        ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", ruleKey));
        if (activeRule == null) {
            //La regla no esta activada
            return;
        }

        String fileName = inputFile.filename();
        // Removes the base directory path from the URI path, e.g. giving
        // /src/main/resources/msg/messages_es.properties; the trailing slash in the searched
        // segment means only files inside msg or its subfolders match.
        String relativePath = StringUtils.remove(inputFile.uri().getPath(), context.fileSystem().baseDir().getPath());

        LOGGER.debug(ruleKey + ": scanning {} file...", fileName);
        // atlasOverride.properties is accepted without a suffix; the length test further down
        // skips it because it does not start with atlasOverride_.
        if (fileName.startsWith("messages_") || fileName.startsWith("atlasOverride_") || fileName.equals("atlasOverride.properties")) {
            if (!relativePath.contains("src/main/resources/msg/")) {
                LOGGER.debug(ruleKey + ": path must be src/main/resources/msg and is wrong: {}", relativePath);
                FileSystemSensor.createIssueOnFile(context, inputFile, ruleKey, "SJ127: El fichero " + fileName + " debe estar en el directorio src/main/resources/msg");
            }
        }
        // The inverse test: any other file found there, such as labels.properties, is reported.
        if (relativePath.contains("src/main/resources/msg/")) {
            if (!fileName.startsWith("messages_") && !fileName.startsWith("atlasOverride_") && !fileName.equals("atlasOverride.properties")) {
                LOGGER.debug(ruleKey + ": file found in wrong folder: {}", relativePath);
                FileSystemSensor.createIssueOnFile(context, inputFile, ruleKey, "SJ127: En el directorio src/main/resources/msg solo puede haber ficheros messages_xx.properties y atlasOverride_xx.properties");
            }
        }
        if (fileName.startsWith("messages_")) {
            if (fileName.length() != MESSAGES_FILENAME_SIZE) {
                LOGGER.debug(ruleKey + ": filename is wrong: {}", fileName);
                FileSystemSensor.createIssueOnFile(context, inputFile, ruleKey, "SJ127: El formato no es correcto, deberia ser messages_xx.properties");
            }
        }
        if (fileName.startsWith("atlasOverride_")) {
            if (fileName.length() != ATLASOVERRIDE_FILENAME_SIZE) {
                LOGGER.debug(ruleKey + ": filename is wrong: {}", fileName);
                FileSystemSensor.createIssueOnFile(context, inputFile, ruleKey, "SJ127: El formato no es correcto, deberia ser atlasOverride.properties o atlasOverride_xx.properties");
            }
        }
    }
}
