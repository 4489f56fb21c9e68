/*
 * Reports every wsp:Policy element in a file named exactly Services.xml whose wsu:Id attribute
 * differs from "politicaWSSFirmado", raising one issue per such element, anchored at it. Files
 * with other names are ignored, and a Services.xml with no policy element raises nothing.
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

public class SJ1059WSSECURITYCheck extends XmlRule {
  
  private static final  Logger LOGGER = LoggerFactory.getLogger(SJ1059WSSECURITYCheck.class);

  public static final String RULE_KEY = "SJ1059";

  /**
   * Static, so the activation message is logged only once for the class, however many instances
   * scan files.
   */
  private static boolean infoActiveRule = false;



  @Override
  public void scanFile(SensorContext context, InputFile inputFile, Document document) {
    if (!infoActiveRule){
      LOGGER.debug(RULE_KEY + ": --------> ### Active Rule & Scanning code... ###");
      SJ1059WSSECURITYCheck.infoActiveRule = true;
    }
    if (("Services.xml").equals(inputFile.filename())) {
      // getElementsByTagName matches the literal qualified name, so only policies written with the
      // wsp prefix are found.
      NodeList nodeList = document.getElementsByTagName("wsp:Policy");
      for (int temp = 0; temp < nodeList.getLength(); temp++) {
        Node node = nodeList.item(temp);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          Element eElement = (Element) node;
          // getAttribute returns an empty string when wsu:Id is absent, so a policy without an id
          // is reported too, with '' shown in the message.
          if(eElement != null && !eElement.getAttribute("wsu:Id").equals("politicaWSSFirmado")){
            LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) La seguridad implementada en el archivo 'Services.xml' ('" + eElement.getAttribute("wsu:Id") + "') no se "
            + "corresponde con la predefinida de 'WS Security' ('politicaWSSFirmado'), se deberá consultar cualquier uso de otro mecanismo de seguridad con arquitectura.");
            XmlSensor.createIssueOnFile(context, inputFile, RULE_KEY,
            RULE_KEY + ": La seguridad implementada en el archivo 'Services.xml' ('" + eElement.getAttribute("wsu:Id") + "') no se corresponde con la predefinida de 'WS Security' "
            + "('politicaWSSFirmado'), se deberá consultar cualquier uso de otro mecanismo de seguridad con arquitectura.", node);
          }          
        }
      }
    }
  }
}
