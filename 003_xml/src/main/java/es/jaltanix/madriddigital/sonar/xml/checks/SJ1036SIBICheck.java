/*
 * Requires every pom.xml to declare a dependency whose artifactId is dependenciasJSF and whose
 * groupId is atlas.bo. All dependency elements are scanned and a flag is set on any match. If none
 * matches, a single issue is raised once the scan ends. The flag is reset at the start of each
 * pom.xml, so the outcome depends only on that file.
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

 public class SJ1036SIBICheck extends XmlRule {


    public static final String RULE_KEY = "SJ1036";
    private static boolean infoActiveRule = false;
    /**
     * Static, so it is shared by all instances of the check. It is valid only within one scanFile
     * call on a pom.xml, because it is reset at the start of each one.
     */
    private static boolean resultado = false;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1036SIBICheck.class);

	@Override
	public void scanFile(SensorContext context, InputFile inputFile, Document document) {

		if(!infoActiveRule) {
			LOGGER.debug(RULE_KEY+": --------> ### Active Rule & Scanning code... ###");
			infoActiveRule = true;
		}
		
		//Archivo de configuración pom.xml
		if("pom.xml".equals(inputFile.filename())) {
			resultado = false;
			// Matches dependency elements anywhere in the POM, not only directly under
			// dependencies.
			NodeList nodeList = document.getElementsByTagName("dependency");
			for (int temp = 0; temp < nodeList.getLength(); temp++) {
				Node node = nodeList.item(temp);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) node;
					// Both searches cover all descendants, including ids inside nested elements.
					// The i-th artifactId is paired with the i-th groupId found under the same
					// dependency.
					NodeList aId = eElement.getElementsByTagName("artifactId");
					NodeList gId = eElement.getElementsByTagName("groupId");
					for(int aid = 0; aid < aId.getLength(); aid++) {
						Node nodeAid = aId.item(aid);
						Node nodeGid = gId.item(aid);
						if(nodeAid.getNodeType() == Node.ELEMENT_NODE && nodeGid.getNodeType() == Node.ELEMENT_NODE ) {
							Element eElementA = (Element) nodeAid;
							Element eElementG = (Element) nodeGid;
							// Both texts are trimmed before an exact comparison, so surrounding
							// whitespace in the POM does not matter.
							if(eElementA != null && eElementA.getTextContent().trim().equals("dependenciasJSF")
									&& eElementG != null && eElementG.getTextContent().trim().equals("atlas.bo")) {
								resultado = true;
							}
						}
					}
				}
			}
			if(!resultado) {
				LOGGER.debug(RULE_KEY+": (REPORT ISSUE) El archivo " + inputFile.filename() 
					+ " no contiene las etiquetas necesarias para el acceso a Bussiness Objects"
					+ " como dicta en la normativa.");
				// Anchored to the document's first child, which is the first node of the file and
				// may be a comment rather than the project element.
				XmlSensor.createIssueOnFile(context, inputFile, RULE_KEY, RULE_KEY+
					": El archivo " + inputFile.filename() 
					+ " no contiene las etiquetas necesarias para el acceso a Bussiness Objects"
					+ " como dicta en la normativa.", document.getFirstChild());
			}
		}
	}
}
