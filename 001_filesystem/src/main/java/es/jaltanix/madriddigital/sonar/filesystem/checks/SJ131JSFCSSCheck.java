/*
 * Checks CSS files for rule SJ131_1: location, name and, for atlas.css, content integrity. scan
 * reports a file not directly inside src/main/webapp/css/ and a file named other than atlas.css or
 * <project key>.css. It also reports an atlas.css whose MD5 is not among the hashes that
 * getMd5ForAtlasVersion gathers from the madriddigital-filesystem-custom-rules.sj131 settings.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

/**
 * <code>SJ131_1</code> El CSS debe estar en una ubicación correcta, con un nombre
 * correcto, y el fichero atlas.css no se puede modificar.
 */
public class SJ131JSFCSSCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ131JSFCSSCheck.class);

    private static final String CSS_REQUIRED_PATH = "src/main/webapp/css/";

    public static void scan(SensorContext context, InputFile inputFile) {
        String ruleKey = "SJ131_1";
        
        ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", ruleKey));
        if (activeRule == null) {
            //La regla no esta activada
            return;
        }

        String moduleName = context.project().key();
        // With project key portal, the only names accepted are atlas.css and portal.css.
        String appCssFilename = moduleName + ".css";

        String cssFilename = inputFile.filename();

        String relativePath = StringUtils.remove(inputFile.uri().getPath(), context.fileSystem().baseDir().getPath());

        // Appending the file name to the folder requires the file to sit directly in it:
        // /src/main/webapp/css/app.css passes, /src/main/webapp/css/theme/app.css does not.
        if (!relativePath.endsWith(CSS_REQUIRED_PATH + cssFilename)) {
            LOGGER.debug(ruleKey + ": css located at {} must be on {}", relativePath, CSS_REQUIRED_PATH);
            FileSystemSensor.createIssueOnFile(context, inputFile, ruleKey, "SJ131: El fichero " + cssFilename + " debe estar en el directorio src/main/webapp/css");
        }
        if (!cssFilename.equals("atlas.css") && !cssFilename.equals(appCssFilename)) {
            LOGGER.debug(ruleKey + ": css filename {} is not correct, must be atlas.css or {}", cssFilename, appCssFilename);
            FileSystemSensor.createIssueOnFile(context, inputFile, ruleKey, "SJ131: El fichero de estilos " + cssFilename + " tiene un nombre incorrecto");
        }
        // Integrity
        if ("atlas.css".equals(cssFilename)) {
            String md5 = FileSystemUtils.getMd5(inputFile.file());
            List<String> md5List = getMd5ForAtlasVersion(context);
            // The computed hash is upper-cased because every configured hash is stored trimmed and
            // upper-cased, so case and spaces around commas do not matter; with no hashes
            // configured the list is empty and every atlas.css is reported.
            if (md5List.contains(md5.toUpperCase())) {
                LOGGER.debug(ruleKey + ": MD5 {} verification OK. atlas.css was not modified", md5);
            } else {
                LOGGER.debug(ruleKey + ": MD5 {} verification failed! atlas.css was modified!", md5);
                FileSystemSensor.createIssueOnFile(context, inputFile, ruleKey, "SJ131: El fichero atlas.css no se puede modificar. MD5 erroneo: " + md5.toUpperCase());
            }
        }
    }

    /**
     * Reads the multi-value setting sj131 as a list of ids and, for each id, the comma-separated
     * setting sj131.<id>.md5.sj131 with its full prefixes; e.g. id v1 holding "abc, def" adds ABC
     * and DEF, and a missing per-id setting adds nothing.
     */
    private static List<String> getMd5ForAtlasVersion(SensorContext context) {
    	LOGGER.debug("SJ131: hash settings:");
        List<String> md5 = new ArrayList<>();
        for (String id : context.config().getStringArray("madriddigital-filesystem-custom-rules.sj131")) {
        	LOGGER.debug("SJ131: {}", id);
        	String md5List = context.config().get("madriddigital-filesystem-custom-rules.sj131" + "." + id + "." + "madriddigital-filesystem-custom-rules.md5.sj131").orElse("");
        	LOGGER.debug("SJ131: allowed md5 list:      {}", md5List);
            StringTokenizer md5ParamTokenizer = new StringTokenizer(md5List, ",");
        	while (md5ParamTokenizer.hasMoreTokens()) {
                md5.add(md5ParamTokenizer.nextToken().trim().toUpperCase());
        	}
        }
        return md5;
    }
}
