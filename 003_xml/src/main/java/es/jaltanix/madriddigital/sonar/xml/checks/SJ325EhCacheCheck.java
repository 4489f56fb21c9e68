/*
 * Raises one issue for every file named ehcache.xml, whatever its content, under the rule key held
 * by the XmlRule base class. Files with other names are ignored.
 */
package es.jaltanix.madriddigital.sonar.xml.checks;

import es.jaltanix.madriddigital.sonar.xml.XmlRule;
import es.jaltanix.madriddigital.sonar.xml.XmlSensor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;
import org.w3c.dom.Document;

public class SJ325EhCacheCheck extends XmlRule {

  private static final Logger LOGGER = LoggerFactory.getLogger(SJ325EhCacheCheck.class);

  /**
   * {@inheritDoc}
   */ 
  @Override
  public void scanFile(SensorContext context, InputFile inputFile, Document document) {
    if ("ehcache.xml".equals(inputFile.filename())) {
      LOGGER.debug("SJ325_1: ehcache found! it is not allowed!");
      // The text carries the tag SJ325_1, while the issue key itself comes from this.ruleKey.
      XmlSensor.createIssueOnFile(context, inputFile, this.ruleKey, "SJ325_1: No se permite el uso de cachés de segundo nivel en Hibernate");
    }
  }
}
