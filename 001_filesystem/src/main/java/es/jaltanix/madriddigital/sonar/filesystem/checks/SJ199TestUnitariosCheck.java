/*
 * Reports SJ199 project issues when a source directory has no unit test Java files. For each
 * directory from FileSystemUtils.contextSources, scan locates src/test/java with
 * FileSystemUtils.findDir and walks it recursively with Files.walk. It raises an issue when the
 * folder is missing or holds no regular file ending in .java.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

/**
 * <code>SJ199</code> El componente debe incluir clases de test unitarios.
 */
public class SJ199TestUnitariosCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ199TestUnitariosCheck.class);

    /**
     * Uses File.separator so findDir receives a platform-native relative path.
     */
    private static final String targetFolder = "src" + File.separator + "test" + File.separator + "java";

    public static void scan(SensorContext context) {
        String ruleKey = "SJ199";

        ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", ruleKey));
        if (activeRule == null) {
            //La regla no esta activada
            return;
        }

        List<File> BaseDirectory = FileSystemUtils.contextSources(context);

        Iterator<File> it = BaseDirectory.iterator();
        File source;

        // Unlike the SJ1058 check, the loop never stops early, so each failing source directory
        // adds its own issue with the same message; an empty list adds none.
        while (it.hasNext()) {
            source = it.next();
            LOGGER.debug(ruleKey + ": Looking for {} folder...", targetFolder);
            String nuevaRuta = FileSystemUtils.findDir(source, targetFolder);

            if (nuevaRuta != null) {
                LOGGER.debug(ruleKey + ": test located in: {}", nuevaRuta);
                try {
                    // Files.walk visits the start folder and every nested folder; the whole list
                    // of regular files is built first, then the search below stops at the first
                    // .java name.
                    List<Path> files = Files.walk(Paths.get(nuevaRuta)).filter(Files::isRegularFile).collect(Collectors.toList());
                    LOGGER.debug(ruleKey + ": files found: {}", files.size());
                    boolean javaFileFound = false;
                    for (Path file : files) {
                        LOGGER.debug(ruleKey + ": file: {}", file.getFileName());
                        if (file.getFileName().toString().endsWith(".java")) {
                            javaFileFound = true;
                            break;
                        }
                    }
                    if (!javaFileFound){
                    	LOGGER.debug(ruleKey + ": no java files found in test folder!");
                    	FileSystemSensor.createIssueOnProject(context, ruleKey, "SJ199: No se ha definido ninguna clase de test");
                    }
                } catch (IOException ex) {
                    LOGGER.error(ruleKey + ": unable to scan test folder to find java files", ex);
                }
                
            } else {
            	LOGGER.debug(ruleKey + ": no tests folder found!");
			    FileSystemSensor.createIssueOnProject(context, ruleKey, "SJ199: No se ha definido ninguna clase de test");
            }

        }
    }

}
