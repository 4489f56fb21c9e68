/*
 * Checks where each JavaScript file lives, for rule SJ209. scan computes the path relative to the
 * base directory and puts the file in exactly one of three groups. The listed library files must
 * be under src/main/webapp/resources/js/, <project key>.js under src/main/webapp/js/, and any
 * other script under resources/org.richfaces/. A miss raises one issue, with the same message in
 * all three groups.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

/**
 * <code>SJ209</code> El código javascript debe estar en una ubicación correcta.
 * Las librerías permitidas deben estar en la ruta src/main/webapp/resources/js,
 * el fichero javascript de la aplicación en la ruta src/main/webapp/js
 * y el resto en resources/org.richfaces.
 */
public class SJ209JSFJavaScriptCheck {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ209JSFJavaScriptCheck.class);

	private static final String APP_JS_REQUIRED_PATH = "src/main/webapp/js/";
	private static final String ATLAS_JS_REQUIRED_PATH = "src/main/webapp/resources/js/";
	private static final String RICHFACES_JS_REQUIRED_PATH = "resources/org.richfaces/";
	/**
	 * Matched by exact file name, so another jQuery build such as jquery-1.12.4.min.js falls into
	 * the last group.
	 */
	private final static List<String> ALLOWED_JS_FILES = Arrays.asList("atlas.js","jquery-1.12.3.min.js","jquery.position.js","jquery.focus.js");

	public static void scan(SensorContext context, InputFile inputFile) {
		String ruleKey = "SJ209";
		
        ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", ruleKey));
        if (activeRule == null) {
            //La regla no esta activada
            return;
        }

    	String moduleName = context.project().key();
    	String relativePath = StringUtils.remove(inputFile.uri().getPath(), context.fileSystem().baseDir().getPath());
    	
        // With project key portal this is portal.js.
        String appJsFilename = moduleName + ".js";

        LOGGER.debug(ruleKey + ": analysing {} JavaScript file: {}", moduleName, relativePath);
        // Order matters: if the project key were atlas, atlas.js would match this list first and
        // be held to the resources/js folder, not the app folder.
        if (ALLOWED_JS_FILES.contains(inputFile.filename())){
        	if (!relativePath.contains(ATLAS_JS_REQUIRED_PATH)){
                LOGGER.debug(ruleKey + ": {} is allowed only on {}", inputFile.filename(), ATLAS_JS_REQUIRED_PATH);
            	FileSystemSensor.createIssueOnFile(context, inputFile, ruleKey, "SJ209: El fichero " + inputFile.filename() + " no está en la ruta indicada para ellos");
        	}
        }
        else if (inputFile.filename().equals(appJsFilename)) {
            if (!relativePath.contains(APP_JS_REQUIRED_PATH)) {
                LOGGER.debug(ruleKey + ": app file found in: {}", relativePath);
                FileSystemSensor.createIssueOnFile(context, inputFile, ruleKey, "SJ209: El fichero " + inputFile.filename() + " no está en la ruta indicada para ellos");
            }
        } else {
        	// contains allows the folder anywhere in the path, e.g.
        	// /src/main/webapp/resources/org.richfaces/x.js passes.
        	if (!relativePath.contains(RICHFACES_JS_REQUIRED_PATH)){
                LOGGER.debug(ruleKey + ": js not found in resources/org.richfaces: {}", relativePath);
            	FileSystemSensor.createIssueOnFile(context, inputFile, ruleKey, "SJ209: El fichero " + inputFile.filename() + " no está en la ruta indicada para ellos");
        	}
		}
	}

}
