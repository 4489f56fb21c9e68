/*
 * Validates the level properties of a log4j2.xml located under /src/main/resources/. It first
 * collects one Property element for each of the thirteen mandatory names; if any name is missing,
 * it reports a single issue on the root element and stops. Otherwise it loads
 * environment.properties from the same directory and resolves each ${...} value through it. It
 * then reports, on that Property element, every property whose resulting level is missing or not
 * one of the five allowed levels. If environment.properties cannot be read, the error is logged
 * and no level is checked at all, not even literal ones.
 */
package es.jaltanix.madriddigital.sonar.xml.checks;

import es.jaltanix.madriddigital.sonar.xml.XmlRule;
import es.jaltanix.madriddigital.sonar.xml.XmlSensor;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * se debe revisar que las propiedades obligatorias del logger log4j2.xml tengan los valores adecuados
 * 
 */
public class SJ155Log4jCheck extends XmlRule {

  private static final Logger LOGGER = LoggerFactory.getLogger(SJ155Log4jCheck.class);

  /**
   * Values are upper-cased before this lookup, so "info" or "Warn" pass, while a value with
   * surrounding spaces does not.
   */
  private final static List<String> LOG_VALUES = Arrays.asList("DEBUG", "INFO", "WARN", "ERROR", "FATAL");

  private final static List<String> MANDATORY_LOG4J_PROPERTIES = Arrays.asList(
    "rootLevel","levelTodoAtlas","levelSeguridad",
    "levelFica","levelAtlasBusquedas","levelClientews",
    "levelRestLib","levelAtlasComponentes","levelHibernateSQL",
    "levelHibernate","levelLogAplicacion","levelAuditar",
    "levelMessagesAxis");


  /**
   * {@inheritDoc}
   */
  @Override
  public void scanFile(SensorContext context, InputFile inputFile, Document document) {
          
    final String filename = inputFile.filename();
    final String filePath = inputFile.uri().getPath();
    // Directory of the file, obtained by removing the file name from the URI path; for example
    // "/app/src/main/resources/log4j2.xml" gives "/app/src/main/resources/", where
    // environment.properties is then looked for.
    final String propertiesPath = StringUtils.remove(filePath, filename);

    if ("log4j2.xml".equals(filename) && filePath.contains("/src/main/resources/")) {
      LOGGER.debug("SJ155: checking loggers on file {}", filePath);
      
      NodeList nodeList = document.getElementsByTagName("Property");

      Map<String, Element> logPropertiesMap = new HashMap<>();
      for (int temp = 0; temp < nodeList.getLength(); temp++) {

        Node node = nodeList.item(temp);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          Element element = (Element) node;
          final String nameAttribute = element.getAttribute("name");
          final String propertyValue = element.getTextContent();
          // Only the first element per mandatory name is kept, and later duplicates are ignored,
          // so the map holds at most one entry per mandatory name.
          if (MANDATORY_LOG4J_PROPERTIES.contains(nameAttribute) && ! logPropertiesMap.containsKey(nameAttribute)){
            LOGGER.debug("SJ155: mandatory log4j property found: {} with value: {}", nameAttribute, propertyValue);
            logPropertiesMap.put(nameAttribute, element);
          }
        }
      }    
      // Because keys come only from the mandatory list, equal sizes mean all thirteen names were
      // found.
      if (logPropertiesMap.keySet().size() == MANDATORY_LOG4J_PROPERTIES.size()) {
        LOGGER.debug("SJ155: all mandatory log4j properties are set: {} properties", logPropertiesMap.keySet().size());
        final Properties environmentProperties = new Properties();
        try (FileInputStream environmentFile = new FileInputStream(propertiesPath + "environment.properties")) {
          LOGGER.debug("SJ155: loading environment properties: {}", propertiesPath + "environment.properties");
          environmentProperties.load(environmentFile);
          LOGGER.debug("SJ155: environment properties: {}", environmentProperties.toString());
          for (Element property : logPropertiesMap.values()){
            // strips the "${" prefix and "}" suffix of a property reference; a value that is no
            // reference is the level itself
            final String propertyValue = property.getTextContent();
            final boolean reference = propertyValue.startsWith("${") && propertyValue.endsWith("}");
            // For example, "${rootLevel}" gives the key "rootLevel", which is looked up next. A
            // plain value such as "DEBUG" keeps the property name, for the message only.
            final String cleanLogProperty = reference ? propertyValue.substring(2, propertyValue.length()-1) : property.getAttribute("name");
            // A reference to a key absent from environment.properties yields null, and that
            // property is then reported with 'null' in its message.
            final String logValue = reference ? environmentProperties.getProperty(cleanLogProperty) : propertyValue;
            LOGGER.debug("SJ155: property {} with value {}", cleanLogProperty, logValue);
            if (logValue == null || ! LOG_VALUES.contains(logValue.toUpperCase())){
              LOGGER.debug("SJ155: value {} for {} is not allowed! Issue found!", logValue, cleanLogProperty);
              XmlSensor.createIssueOnFile(context, inputFile, "SJ155", 
                "SJ155: El valor del logger '" + property.getAttribute("name") +
                "' no es válido. La propiedad " + cleanLogProperty + " es '" + logValue + "' y debe ser DEBUG, INFO, WARN, ERROR o FATAL", property);
            }
          }
        } catch (IOException e) {
          LOGGER.error("SJ155: Unable to load environment.properties", e);
        }
      } else {
        // For example, with 11 of the 13 names present, this logs 2 missing fields before the
        // single file issue.
        LOGGER.debug("SJ155: {} missing mandatory fields found", MANDATORY_LOG4J_PROPERTIES.size() - logPropertiesMap.keySet().size());
        XmlSensor.createIssueOnFile(context, inputFile, "SJ155", 
          "SJ155: El fichero log4j2.xml no define todas las propiedades obligatorias", document.getDocumentElement());
      }
    }  
  }

}
