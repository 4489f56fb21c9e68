/*
 * Compares the keys of the delivery environment.properties under web/war/entregas with those of
 * the other environment.properties files found in war folders. Each key present in one file but
 * not the other is reported. scan finds the reference files in each source directory, then for
 * each reference searches the whole base directory for files to compare against it. The reference
 * content is loaded once and reused for every comparison. Keys containing any exception text are
 * left out in both directions. All findings are project-level issues, and a read failure only
 * skips the file concerned.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

public class SJ1015CONFEntornoCheck {

    private static final String RULE = "SJ1015";
    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1015CONFEntornoCheck.class);

    private static final String FILE_TO_SEARCH = "environment.properties";

    /**
     * Set while checking one key against the exception list and cleared after every key, so one
     * excepted key never excuses the next.
     */
    private static Boolean saltarVariable = false;

    /**
     * Matched by substring: "jdbc.url" and "hibernate.dialect" are skipped, while
     * "hibernate.show_sql" is still compared.
     */
    private static final List<String> EXCEPCIONES_VARIABLES = Arrays.asList("politicaMaquina", "jdbc", "hibernate.dialect");

    public static void scan(SensorContext context) {

        ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", RULE));
        if (activeRule == null) {
            return;
        }

        ArrayList<File> baseDirectory = FileSystemUtils.contextSources(context);
        for (File sourceDir : baseDirectory) {

            List<File> appFiles = FileSystemUtils.searchForFiles(sourceDir, FILE_TO_SEARCH);

            for (File appFile : appFiles) {

                // Strips the base directory's URI path from the file's URI path, giving a
                // project-relative path that is used only in messages.
                String appRelativePath = StringUtils.remove(appFile.toURI().getPath(),
                        context.fileSystem().baseDir().toURI().getPath());

                // Only a copy under web/war/entregas serves as the reference, and other matches in
                // this source directory are ignored. The suffix is built with File.separator, so
                // it matches the platform's native absolute path.
                if (appFile.getAbsolutePath().endsWith("web" + File.separator + "war" + File.separator + "entregas"
                        + File.separator + "environment.properties")) {

                    Properties appProperties = new Properties();
                    try {
                        try (FileInputStream input = new FileInputStream(appFile.getAbsolutePath())) {
                            appProperties.load(input);
                        }

                        // The search starts from the project base directory, not from sourceDir,
                        // so files outside the current source directory are compared too.
                        List<File> envFiles = FileSystemUtils.searchForFiles(context.fileSystem().baseDir(), FILE_TO_SEARCH);

                        for (File envFile : envFiles) {

                            String envRelativePath = StringUtils.remove(envFile.toURI().getPath(),
                                    context.fileSystem().baseDir().toURI().getPath());

                            // Keeps files on a war path and excludes reference copies (entregas),
                            // build output (target) and test resources. These are substring tests:
                            // "web/war/src/environment.properties" is compared,
                            // "web/war/target/environment.properties" is not.
                            if (envRelativePath.contains("war") && !envRelativePath.contains("entregas")
                                    && !envRelativePath.contains("target") && !envRelativePath.contains("test")) {

                            	Properties envProperties = new Properties();
                                // This file has its own try, so when one compared file cannot be
                                // read the remaining ones are still checked.
                                try {
                                    try (FileInputStream input = new FileInputStream(envFile.getAbsolutePath())) {
                                        envProperties.load(input);
                                    }

                                    // Localizamos propiedades que se encuentran declaradas en un archivo y no en el otro
                                    for (String envPropertyName : envProperties.stringPropertyNames()) {
                                        // The loop keeps going after a hit; a single match is
                                        // enough to set the flag.
                                        for (String excepcion : EXCEPCIONES_VARIABLES) {
                                        	if (envPropertyName.contains(excepcion)) {
                                        		saltarVariable = true;
                                        	}
                                        }
                                        // Reports a key the compared file declares but the
                                        // reference lacks. For example, "app.url" present only in
                                        // war/src gives one issue.
                                        if (!appProperties.stringPropertyNames().contains(envPropertyName) && !saltarVariable) {
                                            LOGGER.debug(RULE + ": Aunque en el fichero " + appRelativePath + " NO existe, en el fichero " + envRelativePath + " se ha declarado la variable : " + envPropertyName);
                                            FileSystemSensor.createIssueOnProject(context, RULE, RULE + ": Aunque en el fichero " + appRelativePath + " NO existe, en el fichero " + envRelativePath + " se ha declarado la variable : " + envPropertyName);
                                        }
                                        saltarVariable = false;
                                    }
                                    // Second pass in the opposite direction: keys of the reference
                                    // that are absent from the compared file.
                                    for (String appPropertyName : appProperties.stringPropertyNames()) {
                                        for (String excepcion : EXCEPCIONES_VARIABLES) {
                                        	if (appPropertyName.contains(excepcion)) {
                                        		saltarVariable = true;
                                        	}
                                        }
                                        if (!envProperties.stringPropertyNames().contains(appPropertyName) && !saltarVariable) {
                                            LOGGER.debug(RULE + ": Aunque en el fichero " + appRelativePath + " existe, en el fichero " + envRelativePath + " NO se ha declarado la variable : " + appPropertyName);
                                            FileSystemSensor.createIssueOnProject(context, RULE, RULE + ": Aunque en el fichero " + appRelativePath + " existe, en el fichero " + envRelativePath + " NO se ha declarado la variable : " + appPropertyName);
                                        }
                                        saltarVariable = false;
                                    }

                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        // Reached when the reference itself cannot be read; no comparison is made
                        // for it, and the loop moves on to the next reference.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
