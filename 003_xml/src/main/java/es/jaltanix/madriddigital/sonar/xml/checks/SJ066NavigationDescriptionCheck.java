/*
 * Requires every navigation-rule in a file named faces-navigation.xml to have exactly one
 * non-empty description. Each navigation-rule yields at most one issue, placed on the line of the
 * navigation-rule element through the node-based issue helper.
 */
package es.jaltanix.madriddigital.sonar.xml.checks;

import es.jaltanix.madriddigital.sonar.xml.XmlRule;
import es.jaltanix.madriddigital.sonar.xml.XmlSensor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SJ066NavigationDescriptionCheck extends XmlRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ066NavigationDescriptionCheck.class);

    @Override
    public void scanFile(SensorContext context, InputFile inputFile, Document document) {
        if ("faces-navigation.xml".equals(inputFile.filename())) {
            NodeList nodeList = document.getElementsByTagName("navigation-rule");

            for (int temp = 0; temp < nodeList.getLength(); temp++) {

                Node node = nodeList.item(temp);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) node;
                    // getElementsByTagName counts descriptions at any depth under the rule. A
                    // description inside a navigation-case therefore counts too: one at rule level
                    // plus one in a case gives 2 and the "several descriptions" issue.
                    NodeList descriptionList = eElement.getElementsByTagName("description");
                    if (descriptionList.getLength() == 1) {
                        LOGGER.debug("SJ066: there is just one description element. that's ok!");
                        // There is no trim here, so a description holding only whitespace, such as
                        // a line break and spaces, is not empty and passes.
                        if (descriptionList.item(0).getTextContent().isEmpty()) {
                            LOGGER.debug("SJ066: there are one description element but is empty. Issue found!");
                            // ruleKey is the inherited field filled by loadRuleKey, so the issue
                            // goes to whatever key the class annotation declares.
                            XmlSensor.createIssueOnFile(context, inputFile, ruleKey,
                                    "SJ066: La descripción está vacía", node);
                        }
                    } else if (descriptionList.getLength() > 1) {
                        LOGGER.debug("SJ066: there are more than one description element. Issue found!");
                        XmlSensor.createIssueOnFile(context, inputFile, ruleKey,
                                "SJ066: Se incluyeron varias descripciones", node);
                    } else {
                        LOGGER.debug("SJ066: there are no description element. Issue found!");
                        XmlSensor.createIssueOnFile(context, inputFile, ruleKey,
                                "SJ066: No se encontró ninguna descripción", node);
                    }
                }
            }
        }
    }
}
