/*
 * Requires a pom.xml's own version to have exactly three dot-separated numeric parts. The version
 * comes from the Maven model, so a pom that declares none and inherits its parent's gets null and
 * is reported. Unreadable poms are only logged. Issues use the literal key "SJ002" rather than the
 * ruleKey field.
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

public class SJ002VersionCheck extends XmlRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ002VersionCheck.class);
    private static final String VERSION_PATTERN = "^(\\d+\\.)(\\d+\\.)(\\d+)$";

    @Override
    public void scanFile(SensorContext context, InputFile inputFile, Document document) {
        if ("pom.xml".equals(inputFile.filename())) {
            try {
                MavenXpp3Reader reader = new MavenXpp3Reader();
                // InputStreamReader without a charset decodes with the platform default encoding.
                Model model = reader.read(new InputStreamReader(inputFile.inputStream()));
                String version = model.getVersion();
                LOGGER.debug("SJ002: artifact version: {}", version);
                if(version == null || !version.matches(VERSION_PATTERN)){
                    LOGGER.debug("SJ002: version is wrong!");
                    XmlSensor.createIssueOnFile(context, inputFile, "SJ002", "SJ002: El versionado del módulo no es correcto");
                }
            } catch (IOException | XmlPullParserException e) {
                LOGGER.error("SJ002: error reading pom.xml to check parent", e);
            }
        }
    }
}
