/*
 * Parses each pom.xml again from its input stream with the Maven model reader, leaving the DOM
 * document unused. It reports one file-level issue under key SJ508_2 unless the declared parent's
 * artifactId is "atlasfrm-arquetipos-padre-batch". Read or parse failures are only logged and
 * raise no issue.
 */
package es.jaltanix.madriddigital.sonar.xml.checks;

import es.jaltanix.madriddigital.sonar.xml.XmlRule;
import es.jaltanix.madriddigital.sonar.xml.XmlSensor;

import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;
import org.w3c.dom.Document;

/**
 * Check que permite comprobar que el arquetipo padre de Atlas correcto en las aplicaciones de tipo BATCH.
 */
public class SJ508ImplBatchCheck extends XmlRule {

  private static final Logger LOGGER = LoggerFactory.getLogger(SJ508ImplBatchCheck.class);

  private static final String ARCHETYPE = "atlasfrm-arquetipos-padre-batch";

  /**
   * {@inheritDoc}
   */ 
  @Override
  public void scanFile(SensorContext context, InputFile inputFile, Document document) {

    if ("pom.xml".equals(inputFile.filename())){
      MavenXpp3Reader reader;
      try {
        reader = new MavenXpp3Reader();
        // The resulting Model exposes the parent section as read from the file itself, with no
        // inheritance applied.
        Model model = reader.read(new InputStreamReader(inputFile.inputStream()));

        // A pom with no parent does not inherit the archetype and is reported too.
        if (model.getParent() != null && ARCHETYPE.equals(model.getParent().getArtifactId())){
          // Only the parent's artifactId is compared, so any groupId or version with that
          // artifactId passes.
          LOGGER.debug("SJ508_2: Atlas Archetype {} found on library", ARCHETYPE);
        } else {
          LOGGER.debug("SJ508_2: Atlas Archetype not found on library. Issue found!");
          // The issue key is SJ508_2, while the message text begins with SJ508.
          XmlSensor.createIssueOnFile(context, inputFile, "SJ508_2", "SJ508: El proyecto debe heredar del arquetipo " + ARCHETYPE);
        }
      } catch (IOException | XmlPullParserException | NullPointerException e) {
        LOGGER.error("SJ508_2: error reading pom.xml to check parent", e);
      }
   
    }  
  }
}
