/*
 * Reports applicationContext-database.xml files that set the Hibernate default entity mode to
 * anything other than pojo. Each prop element in the file is inspected on its own, and one issue
 * is raised on each offending prop node.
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

public class SJ1028ADDinamicosCheck extends XmlRule {


	private static final Logger LOGGER = LoggerFactory.getLogger(SJ1028ADDinamicosCheck.class);
	
	public static final String RULE_KEY = "SJ1028";
	/**
	 * Static, so it is shared by every instance: the activation message is logged once per loaded
	 * class, not once per file.
	 */
	private static boolean infoActiveRule = false;
	
	@Override
	public void scanFile(SensorContext context, InputFile inputFile, Document document) {

		if(!infoActiveRule) {
			LOGGER.debug(RULE_KEY+": --------> ### Active Rule & Scanning code... ###");
			infoActiveRule = true;
		}
		
		// Archivo applicationContext-database.xml
		if("applicationContext-database.xml".equals(inputFile.filename())) {
			// Finds prop elements at any depth of the document, in document order.
			NodeList nodeList = document.getElementsByTagName("prop");
			for (int temp = 0; temp < nodeList.getLength(); temp++) {
				Node node = nodeList.item(temp);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) node;
					// getAttribute gives an empty string when key is absent, so such props never
					// match. The text is compared exactly, without trimming or case folding, so "
					// pojo" or "POJO" is reported.
					if(eElement.getAttribute("key").equals("hibernate.default_entity_mode") && !eElement.getTextContent().equals("pojo")) {
						LOGGER.debug(RULE_KEY+": (REPORT ISSUE) No se permite el uso de modelos "
								+ "dinamicos de Hibernate como sustitutivo de las entidades POJOs "
								+ "de persistencia.");
						XmlSensor.createIssueOnFile(context, inputFile, RULE_KEY, RULE_KEY+": No se permite el uso de modelos "
								+ "dinamicos de Hibernate como sustitutivo de las entidades POJOs "
								+ "de persistencia.", node);
					}
				}
			}
		}
	}
}
