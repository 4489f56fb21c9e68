/*
 * Reports every prop element in applicationContext-database.xml whose key names a Hibernate cache
 * provider class. Each matching node gets its own issue, whatever value it sets. The activation
 * message is logged once through a static flag.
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

public class SJ1034DAOCacheDistribuidaCheck extends XmlRule {


	private static final Logger LOGGER = LoggerFactory.getLogger(SJ1034DAOCacheDistribuidaCheck.class);
	
	public static final String RULE_KEY = "SJ1034";
	private static boolean infoActiveRule = false;
	private static final String MSG_PROP = "prop";
	private static final String MSG_KEY = "key";
	/**
	 * Only the key is tested; the prop's text, even an empty one, plays no part.
	 */
	private static final String NOT_VALID = "hibernate.cache.provider_class";
	private static final String MSG_ERROR = "No se puede usar cache distribuida";
	
	@Override
	public void scanFile(SensorContext context, InputFile inputFile, Document document) {

		if(!infoActiveRule) {
			LOGGER.debug(RULE_KEY+": --------> ### Active Rule & Scanning code... ###");
			infoActiveRule = true;
		}
		
		// Archivo applicationContext-database.xml
		if("applicationContext-database.xml".equals(inputFile.filename())) {
			// Searches descendants at any depth, so props nested in any bean are included.
			NodeList nodeList = document.getElementsByTagName(MSG_PROP);
			for (int temp = 0; temp < nodeList.getLength(); temp++) {
				Node node = nodeList.item(temp);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) node;
					// Exact, case-sensitive match on the attribute. A prop with no key attribute
					// yields an empty string and is skipped.
					if(eElement.getAttribute(MSG_KEY).equals(NOT_VALID)) {
						LOGGER.debug(RULE_KEY+": (REPORT ISSUE) "+MSG_ERROR);
						XmlSensor.createIssueOnFile(context, inputFile, RULE_KEY, RULE_KEY+
								": "+MSG_ERROR, node);
					}
				}
			}
		}
	}
}
