package es.jaltanix.madriddigital.sonar.xml.checks;

import es.jaltanix.madriddigital.sonar.xml.XmlRule;
import es.jaltanix.madriddigital.sonar.xml.XmlSensor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;
import org.w3c.dom.Document;

/**
 * <b>SJ712: Forbiden "faces-managed-beans" file</b>
 * <p>
 * 
 */
public class SJ712FacesManagedBeansCheck extends XmlRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ712FacesManagedBeansCheck.class);
    
    /**
     * Checks if any file "faces-managed-beans" exists on the project.
     * 
     * @param context Sonar context to access the values of the conf and => the project / files to inspect.
     * @param inputFile Current xml to scan in the analisys. Evaluates the name of the file, for this regla must be "faces-managed-beans.xml".
     * @param document XML file parsed document, in this rule not used.
     *
     */
    @Override
    public void scanFile(SensorContext context, InputFile inputFile, Document document) {
        
        // Matches the exact file name only, case-sensitive; the path and the document contents are
        // ignored.
        if ("faces-managed-beans.xml".equals(inputFile.filename())) {
            LOGGER.debug("SJ712_2: faces-managed-beans.xml found! it is not allowed!");
            // Raises one issue per matching file, using the ruleKey inherited from XmlRule rather
            // than a literal key.
            XmlSensor.createIssueOnFile(context, inputFile, ruleKey,
                    "SJ712: Ya no está permitida la definición de Beans con el fichero faces-managed-beans.xml");
            
        }
 }

}
