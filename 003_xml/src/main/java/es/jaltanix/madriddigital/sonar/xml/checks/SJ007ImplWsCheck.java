/*
 * Requires each pom.xml to inherit from atlasfrm-arquetipos-padre-servicioweb, judged by the
 * parent's artifactId alone; the parent's groupId and version are not compared. The pom is read
 * again through the Maven model instead of the DOM the sensor passes in. Issues are raised at file
 * level under the key "SJ007_2".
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

public class SJ007ImplWsCheck extends XmlRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ007ImplWsCheck.class);
    private static final String ARCHETYPE = "atlasfrm-arquetipos-padre-servicioweb";

    @Override
    public void scanFile(SensorContext context, InputFile inputFile, Document document) {

        if("pom.xml".equals(inputFile.filename())){
            try {
                MavenXpp3Reader reader = new MavenXpp3Reader();
                Model model = reader.read(new InputStreamReader(inputFile.inputStream()));
                // A pom with no parent does not inherit the archetype and is reported too.
                if(model.getParent() != null && ARCHETYPE.equals(model.getParent().getArtifactId())){
                    LOGGER.debug("SJ007_2: Atlas Archetype {} found on library", ARCHETYPE);
                } else{
                    LOGGER.debug("SJ007_2: Atlas Archetype not found on library. Issue found!");
                    XmlSensor.createIssueOnFile(context, inputFile, "SJ007_2",
                            "SJ007: El proyecto debe heredar del arquetipo " + ARCHETYPE);
                }
            } catch (IOException | XmlPullParserException | NullPointerException e) {
                // Read and parse errors are only logged, so an unreadable pom raises no issue
                // here, unlike JAPI0001, which reports them.
                LOGGER.error("SJ007_2: error reading pom.xml to check parent", e);
            }
        }
    }
}
