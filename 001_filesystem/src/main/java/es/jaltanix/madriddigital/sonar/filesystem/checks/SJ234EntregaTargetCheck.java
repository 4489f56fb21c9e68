/*
 * Reports a project-level SJ234 issue when a target directory found under the project base
 * directory is older than six hours. scan locates it with FileSystemUtils.findDir and reads its
 * creation time through BasicFileAttributes. It converts that time to local time and compares it
 * with now minus six hours. If the attributes cannot be read it only logs a warning.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

/**
 * <code>SJ234</code> No se debe incluir el directorio target en las entregas.
 */
public class SJ234EntregaTargetCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ234EntregaTargetCheck.class);

    private static final String targetFolder = "target";

    public static void scan(SensorContext context) {
        String ruleKey = "SJ234";

        ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", ruleKey));
        if (activeRule == null) {
            // La regla no esta activada
            return;
        }

        File baseDir = context.fileSystem().baseDir();
        LOGGER.debug(ruleKey + ": Looking for 'target' folder...");
        String nuevaRuta = FileSystemUtils.findDir(baseDir, targetFolder);

        if (nuevaRuta != null) {
            LOGGER.debug(ruleKey + ": target: {}", nuevaRuta);
            try {
                BasicFileAttributes fileAttributes = Files.readAttributes(Paths.get(nuevaRuta), BasicFileAttributes.class);
                // Uses the system default zone so it is comparable with LocalDateTime.now(), which
                // uses the same zone.
                LocalDateTime creationDate = fileAttributes.creationTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                // Un target creado en las ultimas 6 horas se considera generado por el propio analisis
                LocalDateTime gracePeriodStart = LocalDateTime.now().minus(6, ChronoUnit.HOURS);
                LOGGER.debug(ruleKey + ": grace period set on: {}", gracePeriodStart.toString());
                LOGGER.debug(ruleKey + ": target created on:   {}", creationDate.toString());
                // Example: at 14:00 the limit is 08:00, so a target created at 07:59 is reported
                // and one created at 09:00 is not; a time exactly at the limit is not reported.
                if (creationDate.isBefore(gracePeriodStart)) {
                    // Removes the absolute base directory wherever it occurs, so the message shows
                    // the path relative to it, e.g. <base>/app/target becomes /app/target.
                    nuevaRuta = nuevaRuta.replace(baseDir.getAbsolutePath(), "");
                    LOGGER.debug(ruleKey + ": target seems to be older that allowed");
                    FileSystemSensor.createIssueOnProject(context, ruleKey, ruleKey + ": No debe incluirse el directorio " + nuevaRuta);
                }
            } catch (IOException ex) {
                LOGGER.warn(ruleKey + ": Error reading dir attributes. Unable to check creation date", ex);
            }
        }
    }

}
