package es.jaltanix.madriddigital.sonar.xml.checks;

import es.jaltanix.madriddigital.sonar.xml.XmlRule;
import es.jaltanix.madriddigital.sonar.xml.XmlSensor;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Validación para asegurar la existencia de una infraestructura mínima necesaria para el envío de correos 
 * desde las aplicaciones de Atlas.
 *
 */
public class SJ1052SOLCorreoCheck extends XmlRule {

  /**
   * The debug banner below is logged once per class load, not once per scan, because the guard
   * flag is static.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(SJ1052SOLCorreoCheck.class);
  
  public static final String RULE_KEY = "SJ1052";

  private static boolean infoActiveRule = false;
  
  /**
   * These fields are reset at the start of each applicationContext-services.xml, so a second file
   * does not start with the flags left by the first.
   */
  private String idMailSender = null;
  private String idTemplate = null;
  
  private boolean foundMailSender = false;
  private boolean foundProp = false;
  private boolean foundTemplate = false;
  private boolean foundRefTemplate = false;
  private boolean foundRefMailSender = false;



  /**
   * {@inheritDoc}
   */
  @Override
  public void scanFile(SensorContext context, InputFile inputFile, Document document) {

    if (!SJ1052SOLCorreoCheck.infoActiveRule){
      LOGGER.debug(RULE_KEY + ": --------> ### Active Rule & Scanning code... ###");
      SJ1052SOLCorreoCheck.infoActiveRule = true;
    }
    
    if ("applicationContext-services.xml".equals(inputFile.filename())) {
      idMailSender = null;
      idTemplate = null;
      foundMailSender = false;
      foundTemplate = false;
      // The beans named by refs are gathered and matched against the mail sender and template ids
      // once all beans are read, so a service bean may come before them in the file.
      Set<String> refBeans = new HashSet<>();
      NodeList nodeList = document.getElementsByTagName("bean");

      for (int temp = 0; temp < nodeList.getLength(); temp++) {
        Node node = nodeList.item(temp);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          Element eElement = (Element) node;
          if (eElement.getAttribute("class").equals("org.springframework.mail.javamail.JavaMailSenderImpl")) {
            foundMailSender = true;
            foundProp = false;
            idMailSender = eElement.getAttribute("id");
            NodeList properties = eElement.getElementsByTagName("property");
            if (properties != null) {
              for (int propI = 0; propI < properties.getLength(); propI++) {
                Node prop = properties.item(propI);
                if (prop.getNodeType() == Node.ELEMENT_NODE) {
                  Element eProp = (Element) prop;
                  // A host property counts with a nested value element or a value attribute.
                  if (eProp.getAttribute("name").equals("host")) {
                    NodeList value = eProp.getElementsByTagName("value");
                    if (value.item(0) != null || eProp.hasAttribute("value")) {
                      foundProp = true;
                      break;
                    }
                  }
                }
              }
            }

            // foundProp is reset for each mail sender bean, so each one without a host is reported.
            if (!foundProp) {
              LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) Property HOST no encontrada para el bean de envio de correos");
              XmlSensor.createIssueOnFile(context, inputFile, RULE_KEY, RULE_KEY +": Property HOST no encontrada para el bean de envio de correos", node);
            }
          } else if (eElement.getAttribute("class").equals("org.springframework.mail.SimpleMailMessage")) {
            foundTemplate = true;
            idTemplate = eElement.getAttribute("id");
          } else {
            NodeList properties = eElement.getElementsByTagName("property");
            if (properties != null) {
              for (int propI = 0; propI < properties.getLength(); propI++) {
                Node prop = properties.item(propI);
                if (prop.getNodeType() == Node.ELEMENT_NODE) {
                  Element eProp = (Element) prop;
                  NodeList refs = eProp.getElementsByTagName("ref");
                  if (refs != null) {
                    for (int refI = 0; refI < refs.getLength(); refI++) {
                      Node ref = refs.item(refI);
                      if (ref.getNodeType() == Node.ELEMENT_NODE) {
                        Element eRef = (Element) ref;
                        // getAttribute returns an empty string for a missing attribute, so a ref
                        // without a bean attribute matches only a mail sender or template bean
                        // without id.
                        refBeans.add(eRef.getAttribute("bean"));
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      foundRefMailSender = refBeans.contains(idMailSender);
      foundRefTemplate = refBeans.contains(idTemplate);
      // The four checks are independent ifs, so one file can raise several issues at once.
      if (!foundMailSender) {
        LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) El bean de Spring para el envio de correos no ha sido definido");
        XmlSensor.createIssueOnFile(context, inputFile, RULE_KEY, RULE_KEY +": El bean de Spring para el envio de correos no ha sido definido");
      } if (!foundTemplate) {
        LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) Las plantillas para el envio de mensajes no han sido definidas");
        XmlSensor.createIssueOnFile(context, inputFile, RULE_KEY, RULE_KEY +": Las plantillas para el envio de mensajes no han sido definidas");
      } if (foundMailSender && !foundRefMailSender) {
        LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) Ref del bean de envío de correos no encontrada en el bean del servicio");
        XmlSensor.createIssueOnFile(context, inputFile, RULE_KEY, RULE_KEY +": Ref del bean de envío de correos no encontrada en el bean del servicio");
      } if (foundTemplate && !foundRefTemplate) {
        LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) Ref del bean de plantilla de correo no encontrada en el bean del servicio");
        XmlSensor.createIssueOnFile(context, inputFile, RULE_KEY, RULE_KEY +": Ref del bean de plantilla de correo no encontrada en el bean del servicio");
      }
    }
  }
}
