/*
 * Reports, when rule SJ709 is active, each line of the given input file that contains
 * document.getElementById( as a file-level issue on that line. Files named atlas.js are skipped. A
 * read failure is logged without raising any issue.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

public class SJ709JSGetElementByIdCheck {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ709JSGetElementByIdCheck.class);

	public static void scan(SensorContext context, InputFile inputFile) {
		ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", "SJ709"));
		if (activeRule == null) {
			return;
		}
		
	    // Used only for the trace log; it is the URI path with the base directory text removed.
	    final String relativePath = StringUtils.remove(inputFile.uri().getPath(), context.fileSystem().baseDir().getPath());
		LOGGER.trace("SJ709: analysing JavaScript file: {}", relativePath);

		// Discard global JavaScript files
		if (inputFile.filename().equals("atlas.js")) {
			return;
		}
        	
	    // Starts at 1 and is incremented only after a line is checked, so issues use one-based
	    // line numbers.
	    int lineNumber = 1;
	    try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputFile.inputStream()))) {
	        String line = reader.readLine();
	        while (line != null) {
	      		// A plain substring test, so a line gets one issue however many calls it holds.
	      		if (line.contains("document.getElementById(")) {
	      			LOGGER.debug("SJ709: document.getElementById found in file {} line {}", inputFile.filename(), lineNumber);
	      			FileSystemSensor.createIssueOnFile(context, inputFile, "SJ709", "SJ709: No se puede hacer uso de la función document.getElementById", lineNumber);
	      		}
	            line = reader.readLine();
	            ++lineNumber;
	        }
	    } catch (IOException e) {
	    	LOGGER.error("SJ709: Unable to load javascript file", e);
	    }
	}

}
