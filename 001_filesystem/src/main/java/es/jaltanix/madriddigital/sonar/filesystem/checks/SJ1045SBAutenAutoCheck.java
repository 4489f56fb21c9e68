/*
 * Checks menu.xml and faces-navigation.xml files for "elemento" entries whose url lies outside the
 * "/secure/" path. scan parses the file with external entities and external DTD loading turned
 * off, then raises a file issue for each offending element. isNumeric decides which ids are
 * exempt. Any parsing or reading failure is logged and ends the check for that file, keeping
 * issues already raised.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SJ1045SBAutenAutoCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1045SBAutenAutoCheck.class);
    private static final String RULE_KEY = "SJ1045";
    private static final String MENU_XML = "/resources/menu.xml";
    private static final String FACES_XML = "/WEB-INF/faces-navigation.xml";
    private static final String ID_HOME = "home";

    public static void scan(SensorContext context, InputFile inputFile) {

	    ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", RULE_KEY));
	    if (activeRule == null) {
	        return;
	    }

	    LOGGER.debug("SJ1045: --------> ### Active Rule & Scanning code... ###");

	    // The string form of the input file is both matched by suffix here and passed to parse
	    // below, which treats a String argument as a URI.
	    String relativePath = inputFile.toString();

        if ((relativePath.endsWith(MENU_XML) || relativePath.endsWith(FACES_XML)) && (inputFile != null)) {

        	try {                                   
        		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        		// Do not resolve external entities or DTDs
        		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        		factory.setExpandEntityReferences(false);
        		Document doc = factory.newDocumentBuilder().parse(relativePath);
                NodeList elementoList = doc.getElementsByTagName("elemento");
        		String inicioRuta="/secure/";
                for (int i = 0; i < elementoList.getLength(); i++) {

                    Element elemento = (Element) elementoList.item(i);
                    String value = elemento.getAttribute("url");
                    String id = elemento.getAttribute("id");

                    // Reports an element only when it has a url, the url does not start with
                    // "/secure/", and its id is not "home", not numeric and free of "_". Example:
                    // id "consulta" with url "/public/consulta.xhtml" is reported; ids "12" or
                    // "menu_alta" with the same url are not; a missing url attribute reads as ""
                    // and is skipped.
                    if (!value.isEmpty() && (!value.startsWith(inicioRuta) && (!id.equals(ID_HOME) && (!isNumeric(id) && (!id.contains("_")))))) {
                    	LOGGER.debug("SJ1045: (REPORT ISSUE) Las urls definidas en este fichero {} no coinciden con la estructura de seguridad del módulo: en ID: "+id+" URL: "+value, inputFile.filename());
                        FileSystemSensor.createIssueOnFile(context, inputFile, RULE_KEY, RULE_KEY +": Las urls definidas en este fichero "+inputFile.filename()+" no coinciden con la estructura de seguridad del módulo: en ID: "+id+" URL: "+value);
                    }

                }

            } catch (Exception exc) {
            	LOGGER.error("SJ1045: No se ha podido comprobar el fichero {}", inputFile.filename(), exc);
            }
        }		        
    }

    /**
     * Double.parseDouble trims surrounding whitespace and accepts forms such as "1e3", "NaN" or
     * "Infinity", so such ids count as numeric; "" and null do not.
     */
    public static boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            Double.parseDouble(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
}
