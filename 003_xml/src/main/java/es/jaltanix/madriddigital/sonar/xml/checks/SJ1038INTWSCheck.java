/*
 * Requires each pom.xml to declare at least one dependency that provides the web-service client.
 * It scans every dependency and pairs artifactId and groupId by their position. A match sets a
 * per-instance flag, and if nothing matches by the end of the file, one file-level issue is
 * raised.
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

public class SJ1038INTWSCheck extends XmlRule {


	private static final Logger LOGGER = LoggerFactory.getLogger(SJ1038INTWSCheck.class);
	
	public static final String RULE_KEY = "SJ1038";
	private static boolean infoActiveRule = false;
	/**
	 * Instance field reset for each pom.xml before scanning.
	 */
	private boolean resultado = false;
	
	@Override
	public void scanFile(SensorContext context, InputFile inputFile, Document document) {

		if(!infoActiveRule) {
			LOGGER.debug(RULE_KEY+": --------> ### Active Rule & Scanning code... ###");
			infoActiveRule = true;
		}
		
		// Archivo pom.xml
		if("pom.xml".equals(inputFile.filename())) {
			resultado = false;
			NodeList nodeList = document.getElementsByTagName("dependency");
			// Covers dependency elements at any depth. Inside each one, the i-th artifactId is
			// read together with the i-th groupId.
			for (int temp = 0; temp < nodeList.getLength(); temp++) {
				Node node = nodeList.item(temp);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) node;
					NodeList aId = eElement.getElementsByTagName("artifactId");
					NodeList gId = eElement.getElementsByTagName("groupId");
					for(int aid = 0; aid < aId.getLength(); aid++) {
						Node nodeAid = aId.item(aid);
						Node nodeGid = gId.item(aid);
						if(nodeAid.getNodeType() == Node.ELEMENT_NODE && nodeGid.getNodeType() == Node.ELEMENT_NODE) {
							Element eElementA = (Element) nodeAid;
							Element eElementG = (Element) nodeGid;
							// The first form needs the atlasfrm group and an artifactId that
							// starts with atlasfrm-clientews and ends with -lib, for example
							// atlasfrm-clientews-foo-lib. The texts are trimmed first.
							if (eElementA.getTextContent().trim().startsWith("atlasfrm-clientews") 
									&& eElementA.getTextContent().trim().endsWith("-lib")
									&& eElementG.getTextContent().trim().equals("atlasfrm")) {
								resultado = true;
							} else if (eElementA.getTextContent().trim().contains("_ws_lib")){
								resultado = true;
							}
						}
					}
				}
			}
			if(!resultado) {
				LOGGER.debug(RULE_KEY+": (REPORT ISSUE) No se encontraron las dependencias "
					+ "necesarias para utilizar el invocador de servicios web.");
				// No node is given, so the issue is placed on the file as a whole.
				XmlSensor.createIssueOnFile(context, inputFile, RULE_KEY, RULE_KEY+
					": No se encontraron las dependencias necesarias para utilizar el invocador de "
					+ "servicios web.");
			}
		}
	}
}
