/*
 * Checks each pom.xml in two passes. The first pass reads the Maven model and requires the parent
 * artifact to be japi-arquetipo-padre-spring-boot. The second pass walks the DOM and flags any
 * dependency whose own groupId starts with neither the project's groupId nor "org.madrid.core.".
 * The first pass stores the groupId that the second pass uses as its prefix, so the passes must
 * stay in this order. Each parent problem and each disallowed dependency raises its own file-level
 * issue.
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
import org.sonar.check.Rule;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Regla JAPI0001. Lee el pom y valida la configuración.
 * Dependencias solo puede tener el groupId del propio pom y org.madrid.core.
 * parent = japi-arquetipo-padre-spring-boot
 */
@Rule(key = "JAPI0001",
        name = "El pom.xml debe heredar del arquetipo y solo admite dependencias permitidas",
        description = "Lee el pom y valida la configuración: el proyecto debe heredar del arquetipo "
                + "japi-arquetipo-padre-spring-boot, y las dependencias solo pueden tener el groupId del propio pom y "
                + "org.madrid.core.")
public class JAPI0001JAPI_DEPENDENCIAS extends XmlRule {

    protected static final String RULE_KEY = "JAPI0001";

    private static final Logger LOGGER = LoggerFactory.getLogger(JAPI0001JAPI_DEPENDENCIAS.class);
    /**
     * Instance flag, so the activation message is logged once per rule instance, which means once
     * per analysis.
     */
    private boolean infoActiveRule = false;
    private static final String ARCHETYPE = "japi-arquetipo-padre-spring-boot";
    /**
     * This field is static, so it is shared by every instance. It is overwritten each time a pom's
     * model is read.
     */
    private static String groupIDPom = "";

    @Override
    public void scanFile(SensorContext context, InputFile inputFile, Document document) {
        if (!infoActiveRule) {
            LOGGER.debug("JAPI0001: --------> ### Active Rule & Scanning code... ###");
            infoActiveRule = true;
        }
        // Only files named exactly pom.xml are checked, in any folder. Other XML files pass
        // through with no effect.
        if ("pom.xml".equals(inputFile.filename())) {
            // Leer el xml.
            try {
                MavenXpp3Reader reader = new MavenXpp3Reader();
                Model model = reader.read(new InputStreamReader(inputFile.inputStream()));

                // Obtener el GroupId, heredado del parent si el pom no declara el suyo
                groupIDPom = model.getGroupId();
                // Example: a pom that declares no groupId but has parent groupId "org.app" uses
                // "org.app" as its allowed prefix.
                if (groupIDPom == null && model.getParent() != null) {
                    groupIDPom = model.getParent().getGroupId();
                }

                // With no parent, getParent() returns null and this line throws
                // NullPointerException. The catch below turns that into the "no parent" issue.
                if (!ARCHETYPE.equals(model.getParent().getArtifactId())) {
                    LOGGER.debug("JAPI0001: (REPORT ISSUE) El Arquetipo padre indicado no coincide con:" + ARCHETYPE);
                    XmlSensor.createIssueOnFile(context, inputFile, RULE_KEY, "JAPI0001: El proyecto debe heredar del arquetipo: " + ARCHETYPE);
                }

            } catch (IOException | XmlPullParserException | NullPointerException e) {
                // The same issue is raised when the pom cannot be read or parsed, because all
                // three exception types share this branch.
                LOGGER.debug("JAPI0001: (REPORT ISSUE) No se ha especificado etiqueta 'parent' en el pom.xml, El proyecto debe heredar del arquetipo: " + ARCHETYPE);
                XmlSensor.createIssueOnFile(context, inputFile, RULE_KEY, "JAPI0001: No se ha especificado etiqueta 'parent' en el pom.xml, El proyecto debe heredar del arquetipo: " + ARCHETYPE);
            }
            try {
                // getElementsByTagName searches the whole document, so it also finds dependency
                // elements under dependencyManagement, plugins and profiles.
                NodeList nodeList = document.getElementsByTagName("dependency");

                // Leer la etiqueta groupId propia de cada dependency, no las de sus exclusions
                for (int temp = 0; temp < nodeList.getLength(); temp++) {

                    Node node = nodeList.item(temp);

                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) node;
                        NodeList gId = eElement.getElementsByTagName("groupId");
                        for (int gid = 0; gid < gId.getLength(); gid++) {
                            Node nodeGid = gId.item(gid);
                            // Only a groupId whose direct parent is this dependency is checked, so
                            // the deeper groupId elements under exclusions are skipped. Example
                            // with prefix "org.app": "org.app.web" passes and
                            // "org.madrid.core.util" passes. "com.other" is flagged, and so is
                            // "org.madrid.core" because it lacks the trailing dot.
                            // "org.application" also passes, because the test is a plain prefix
                            // match.
                            if (nodeGid.getNodeType() == Node.ELEMENT_NODE && nodeGid.getParentNode() == node) {
                                Element eElementG = (Element) nodeGid;
                                // Allowed prefixes are the pom's own groupId and
                                // "org.madrid.core.". If neither the pom nor its parent gives a
                                // groupId, groupIDPom is null and startsWith throws; that exception
                                // is caught below without raising an issue.
                                if ((eElementG != null) &&
                                        (!eElementG.getTextContent().trim().startsWith(groupIDPom)) &&
                                        (!eElementG.getTextContent().trim().startsWith("org.madrid.core."))
                                ) {
                                    LOGGER.debug("JAPI0001: (REPORT ISSUE) se ha detectado una dependencia no permitida en el pom.xml: " + eElementG.getTextContent().trim());
                                    XmlSensor.createIssueOnFile(context, inputFile, RULE_KEY, "JAPI0001: se ha detectado una dependencia no permitida en el pom.xml: " + eElementG.getTextContent().trim());
                                }
                            }
                        }
                    }
                }
            } catch (NullPointerException e) {
                // This failure is only logged and raises no issue. The loop stops at the failing
                // dependency, so the ones after it are not checked.
                LOGGER.debug("JAPI0001: (REPORT ISSUE) Error leyendo dependencias en el pom.xml.");
            }
        }
    }
}
