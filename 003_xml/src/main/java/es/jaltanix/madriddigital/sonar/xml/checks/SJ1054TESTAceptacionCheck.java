/*
 * Checks each pom.xml for a dependency whose artifactId starts with "selenium-" and whose groupId
 * starts with "org.seleniumhq.". If no such dependency is found, it reports one issue on the file,
 * anchored at the document's first child. Files with other names are ignored. The result flag is
 * static and is reset at the start of every pom.xml, so a later file never inherits a match from
 * an earlier one.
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

public class SJ1054TESTAceptacionCheck extends XmlRule {

  public static final String RULE_KEY = "SJ1054";

  /**
   * Static, so the activation message is logged once for the class, by whichever instance scans
   * first.
   */
  private static boolean infoActiveRule = false;

  
  /**
   * Becomes true once any qualifying dependency is seen and stays true for the rest of that
   * pom.xml.
   */
  private static boolean resultado = false;
  
  private static final Logger LOGGER = LoggerFactory.getLogger(SJ1054TESTAceptacionCheck.class);



  @Override
  public void scanFile(SensorContext context, InputFile inputFile, Document document) {
    if (!infoActiveRule){
      LOGGER.debug(RULE_KEY + ": --------> ### Active Rule & Scanning code... ###");
      SJ1054TESTAceptacionCheck.infoActiveRule = true;
    }
    if (("pom.xml").equals(inputFile.filename())) {
      resultado = false;
      
      NodeList nodeList = document.getElementsByTagName("dependency");
      for (int temp = 0; temp < nodeList.getLength(); temp++) {
        Node node = nodeList.item(temp);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          Element eElement = (Element) node;
          NodeList aId = eElement.getElementsByTagName("artifactId");
          NodeList gId = eElement.getElementsByTagName("groupId");          
          // artifactId and groupId elements are paired by position: the n-th artifactId found
          // anywhere under the dependency goes with the n-th groupId, so elements nested deeper in
          // the dependency are compared too.
          for (int aid = 0; aid < aId.getLength(); aid++) {
            Node nodeAid = aId.item(aid);
            Node nodeGid = gId.item(aid);
            if(nodeAid.getNodeType() == Node.ELEMENT_NODE && nodeGid.getNodeType() == Node.ELEMENT_NODE) {
              Element eElementA = (Element) nodeAid;
              Element eElementG = (Element) nodeGid;
              // Both texts are trimmed before the prefix test, so whitespace around them does not
              // prevent a match; for example "selenium-java" with "org.seleniumhq.selenium" sets
              // the flag.
              if(eElementA != null && eElementA.getTextContent().trim().startsWith("selenium-") && eElementG != null && eElementG.getTextContent().trim().startsWith("org.seleniumhq.")){                
                resultado = true;
              }
            }            
          }
        }
      }
      if (!resultado) {
        LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) El 'pom.xml' de este proyecto no contiene implementado las dependencias de los test de aceptación de Selenium.");
        XmlSensor.createIssueOnFile(context, inputFile, RULE_KEY,
        RULE_KEY + ": El 'pom.xml' de este proyecto no contiene implementado las dependencias de los test de aceptación de Selenium.", 
        document.getFirstChild());
      }      
    }    
  }
}
