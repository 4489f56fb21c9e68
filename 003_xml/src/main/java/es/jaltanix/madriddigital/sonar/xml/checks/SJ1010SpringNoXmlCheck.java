/*
 * Flags every beans element in any XML file, one issue per element at its line. A file is exempt
 * when its URI path contains "web/src/main/webapp/WEB-INF/beans.xml". The check applies to every
 * file the sensor passes in, whatever its name.
 */
package es.jaltanix.madriddigital.sonar.xml.checks;

import es.jaltanix.madriddigital.sonar.xml.XmlRule;
import es.jaltanix.madriddigital.sonar.xml.XmlSensor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.check.Rule;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Rule(key = "SJ1010",
        name = "Está prohibido el uso de ficheros descriptores en formato XML",
        description = "Está prohibido el uso de ficheros descriptores de Spring (beans) en formato XML, salvo el fichero "
                + "permitido web/src/main/webapp/WEB-INF/beans.xml.")
public class SJ1010SpringNoXmlCheck extends XmlRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1010SpringNoXmlCheck.class);

    @Override
    public void scanFile(SensorContext context, InputFile inputFile, Document document) {
        // Matching is on the tag name as written, so a prefixed tag such as "b:beans" is not
        // found.
        NodeList nodeList = document.getElementsByTagName("beans");
        LOGGER.debug("SJ1010: path fichero: {}", inputFile.uri().getPath().toString());
        // This is a substring test on the path. "WEB-INF/beans.xml" under a module folder named
        // web is exempt wherever that module sits, while the same file in a module with any other
        // name is flagged.
        if(nodeList.getLength() > 0 && !inputFile.uri().getPath().toString().contains("web/src/main/webapp/WEB-INF/beans.xml")){
            for (int temp = 0; temp < nodeList.getLength(); temp++) {
                Node node = nodeList.item(temp);
                LOGGER.debug("SJ1010: Descriptor \"Beans\" detected. Issue found!");
                XmlSensor.createIssueOnFile(context, inputFile, ruleKey,
                        "SJ1010: Está prohibido el uso de ficheros descriptores en formato XML ", node);
            }
        }
    }

}
