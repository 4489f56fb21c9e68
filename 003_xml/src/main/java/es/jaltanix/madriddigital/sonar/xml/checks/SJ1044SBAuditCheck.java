/*
 * Checks the audit setup in two kinds of file. For pom.xml, it requires the atlasfrm-auditoria-lib
 * dependency in the atlasfrm group, and raises one file-level issue if it is absent. For
 * applicationContext-database.xml, it walks every bean. It requires a bean with the audit
 * constants class, checks in any sessionFactory bean that configurationClass names the audit
 * annotation configuration, and flags hibernateProperties that turn audit triggers or console
 * output on.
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

 public class SJ1044SBAuditCheck extends XmlRule {


    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1044SBAuditCheck.class);
    
    public static final String RULE_KEY = "SJ1044";
    private static boolean infoActiveRule = false;
    /**
     * These flags are instance fields reset at the start of each pom.xml or
     * applicationContext-database.xml, so results do not carry over between files.
     */
    private boolean resultado = false;
	private boolean foundConstants = false;
	private boolean foundClass = false;
	private boolean foundProp = false;
    
	@Override
	public void scanFile(SensorContext context, InputFile inputFile, Document document) {

		if(!infoActiveRule) {
			LOGGER.debug(RULE_KEY+": --------> ### Active Rule & Scanning code... ###");
			infoActiveRule = true;
		}
		
		//Archivo de configuración pom.xml
		if("pom.xml".equals(inputFile.filename())) {
			// Same positional pairing of artifactId and groupId under each dependency as the other
			// POM checks. Both texts are trimmed and compared exactly.
			resultado = false;
			NodeList nodeList = document.getElementsByTagName("dependency");
			for (int temp = 0; temp < nodeList.getLength(); temp++) {
				Node node = nodeList.item(temp);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) node;
					NodeList aId = eElement.getElementsByTagName("artifactId");
					NodeList gId = eElement.getElementsByTagName("groupId");
					for(int aid = 0; aid < aId.getLength(); aid++) {
						Node nodeAid = aId.item(aid);
						Node nodeGid = gId.item(aid);
						if(nodeAid.getNodeType() == Node.ELEMENT_NODE && nodeGid.getNodeType() == Node.ELEMENT_NODE ) {
							Element eElementA = (Element) nodeAid;
							Element eElementG = (Element) nodeGid;
							if(eElementA != null && eElementA.getTextContent().trim().equals("atlasfrm-auditoria-lib")
									&& eElementG != null && eElementG.getTextContent().trim().equals("atlasfrm")) {
								resultado = true;
							}
						}
					}
				}
			}
			if(!resultado) {
				LOGGER.debug(RULE_KEY+": (REPORT ISSUE) No se encontraron las dependencias necesarias para acceder al servicio de auditoría.");
				XmlSensor.createIssueOnFile(context, inputFile, RULE_KEY, RULE_KEY+
					": No se encontraron las dependencias necesarias para acceder al servicio de auditoría.");
			}
		} else if("applicationContext-database.xml".equals(inputFile.filename())) {
			// All three flags are cleared here. foundClass and foundProp are not cleared again for
			// each bean or property, so within one file a value set once stays set.
			foundConstants = false;
			foundClass = false;
			foundProp = false;
			NodeList nodeList = document.getElementsByTagName("bean");
			for (int temp = 0; temp < nodeList.getLength(); temp++) {
				Node node = nodeList.item(temp);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) node;
					// This is tested before the id, so a bean with this class is counted only as
					// the constants bean, even if its id is sessionFactory.
					if(eElement.getAttribute("class").equals("atlas.audit.properties.AuditConstants")) {
						foundConstants = true;
					} else if(eElement.getAttribute("id").equals("sessionFactory")) {
						// Collects property elements at any depth under the sessionFactory bean,
						// including nested ones.
						NodeList properties = eElement.getElementsByTagName("property");
						if(properties != null) {
							for(int propI = 0; propI < properties.getLength(); propI++) {
								Node prop = properties.item(propI);
								if(prop.getNodeType() == Node.ELEMENT_NODE) {
									Element eProp = (Element) prop;
									if(eProp.getAttribute("name").equals("configurationClass")) {
										// Every value element under the configurationClass
										// property is checked. One trimmed exact match is enough.
										NodeList value = eProp.getElementsByTagName("value");
										if(value != null) {
											for (int valI = 0; valI < value.getLength(); valI++) {
												Node val = value.item(valI);
												if(val.getNodeType() == Node.ELEMENT_NODE) {
													Element eVal = (Element) val;
													if(eVal.getTextContent().trim().equals("atlas.audit.hibernate.cfg.AnnotationConfiguration")) {
														foundClass = true;
													}
												}
											}
										}
									} else if(eProp.getAttribute("name").equals("hibernateProperties")) {
										// The prop search runs over the whole sessionFactory bean,
										// not only over this property, so props under other
										// properties of the bean are also examined.
										NodeList props = eElement.getElementsByTagName("prop");
										if(props != null) {
											for(int propsI = 0; propsI < props.getLength(); propsI++) {
												Node pr = props.item(propsI);
												if(pr.getNodeType() == Node.ELEMENT_NODE) {
													Element ePr = (Element) pr;
													// Either key counts, but only when its untrimmed
													// text is exactly true. The loop stops at the first
													// such prop.
													if((ePr.getAttribute("key").equals("atlas.audit.triggers") || ePr.getAttribute("key").equals("atlas.audit.console_output")) && ePr.getTextContent().equals("true")) {
														foundProp = true;
														break;
													}
												}
											}
											// The issue is attached to the sessionFactory bean.
											// Once foundProp is set, any later hibernateProperties
											// property in the same file reports again.
											if(foundProp) {
												LOGGER.debug(RULE_KEY+": (REPORT ISSUE) El valor de las propiedades atlas.audit.triggers y atlas.audit.console_output debe ser false.");
												XmlSensor.createIssueOnFile(context, inputFile, RULE_KEY, RULE_KEY+
						    					": El valor de las propiedades atlas.audit.triggers y atlas.audit.console_output debe ser false.", node);
											}
										}
									}
								}								
							}
							// Runs after all properties of this sessionFactory bean have been
							// scanned. Because foundClass is not reset per bean, a match in an
							// earlier sessionFactory bean also satisfies later ones.
							if(!foundClass) {
								LOGGER.debug(RULE_KEY+": (REPORT ISSUE) La propiedad configurationClass no está correctamente definida en applicationContext-database.xml.");
								XmlSensor.createIssueOnFile(context, inputFile, RULE_KEY, RULE_KEY+
		    					": La propiedad configurationClass no está correctamente definida en applicationContext-database.xml.", node);
							}
						}	
					} 
				}
			}			
			// Raised once per file, after all beans, with no node, if no bean had the audit
			// constants class.
			if(!foundConstants) {
				LOGGER.debug(RULE_KEY+": (REPORT ISSUE) Bean con las constantes de auditoría no definido "
						+ "en applicationContext-database.xml");
				XmlSensor.createIssueOnFile(context, inputFile, RULE_KEY, RULE_KEY+
					": Bean con las constantes de auditoría no definido en applicationContext-database.xml.");
			}
		}
		
	}
}
