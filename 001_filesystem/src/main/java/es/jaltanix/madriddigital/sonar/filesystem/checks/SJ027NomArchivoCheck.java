/*
 * When rule SJ027 is active, walks every file under each source root. It raises a project issue
 * for each regular file whose name has characters other than ASCII letters, digits, dot, hyphen or
 * underscore. Files whose absolute path contains the TARGET_FOLDER constant are skipped. An I/O
 * error while walking a root is logged and ends that root's scan only; the next root is still
 * walked.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemConstants;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

public class SJ027NomArchivoCheck  {
    private static final Logger LOGGER = LoggerFactory.getLogger(SJ027NomArchivoCheck.class);
    /**
     * String.matches needs the whole name to fit. "informe_2020.pdf" passes, while "informe
     * final.pdf" (space) or "año.txt" (non-ASCII letter) fails.
     */
    private static final String PATTERN = "[a-zA-Z0-9.\\-_]+";

    public static void scan(SensorContext context) {
        ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", "SJ027"));

        if (activeRule == null){
            return;
        }


        List<File> roots = FileSystemUtils.contextSources(context);
        List<Path> result;
        for (File baseDir : roots) {

            // Files.walk descends into every subdirectory. The stream is closed by
            // try-with-resources.
            try (Stream<Path> walk = Files.walk(Paths.get(baseDir.toURI()))) {

                //Get all the files
                result = walk.filter(Files::isRegularFile).collect(Collectors.toList());
                LOGGER.debug("SJ027: files found: {}", result.size());

                for (Path f : result) {
                    LOGGER.trace("SJ027: file: {}", f.getFileName());
                    LOGGER.trace("SJ027: path: {}", f.toAbsolutePath().toString());
                    //If there is no match between Pattern and Filename then:
                    // report it, unless its path is inside the target folder
                    if (
                            !f.getFileName().toString().matches(PATTERN) && !f.toAbsolutePath().toString().contains(FileSystemConstants.TARGET_FOLDER)) {
                        LOGGER.debug("SJ027: Error in filename: {}", f.getFileName());
                        FileSystemSensor.createIssueOnProject(context, "SJ027", "SJ027: El nombre del archivo \"" + f.getFileName() + "\" contiene caracteres no permitidos");
                    }

                }

            } catch (IOException e) {
                LOGGER.error("SJ027: Error reading file", e);
            }
        }
    }

}
