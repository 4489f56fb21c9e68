/*
 * Runs the XML rules over every file SonarQube marks as XML. execute builds the rule list once per
 * analysis and parses each file once into a DOM through PositionalXMLReader. It then passes that
 * same Document to every rule. Files that fail to parse are logged and skipped. Rules report
 * through the two static createIssueOnFile helpers: one pins the issue to a node's line, the other
 * to the whole file.
 */
package es.jaltanix.madriddigital.sonar.xml;

import es.jaltanix.madriddigital.sonar.xml.util.PositionalXMLReader;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.FileSystem;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.Sensor;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.batch.sensor.SensorDescriptor;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.api.batch.sensor.issue.NewIssueLocation;
import org.sonar.api.rule.RuleKey;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XmlSensor implements Sensor {

    private static final Logger LOGGER = LoggerFactory.getLogger(XmlSensor.class);

    @Override
    public void describe(SensorDescriptor descriptor) {
        descriptor.name("MadridDigital XML Sensor");
        descriptor.onlyOnLanguage("xml");
        // Only rule keys of the "madriddigital-xml" repository may raise issues here. XmlRule uses
        // the same repository name for its active-rule lookup, and both helpers below use it when
        // creating issues.
        descriptor.createIssuesForRuleRepositories("madriddigital-xml");
    }

    @Override
    public void execute(SensorContext context) {
        FileSystem fs = context.fileSystem();
        Iterable<InputFile> xmlFiles = fs.inputFiles(fs.predicates().hasLanguage("xml"));
        // Rule instances are created fresh on each call to execute, so instance fields such as
        // JAPI0001's log flag last for one analysis.
        List<XmlRule> xmlRuleList = XmlRulesList.getXmlRules();
        for (InputFile xmlFile : xmlFiles) {
            Document document = parseFile(xmlFile);
            if (document != null) {
                for(XmlRule xmlRule : xmlRuleList){
                    xmlRule.scan(context, xmlFile, document);
                }
            }
        }
    }

    private Document parseFile(InputFile xmlFile){
        try {

            Document doc = PositionalXMLReader.readXML(xmlFile.inputStream());
            // normalize merges adjacent text nodes, so the rules' getTextContent calls return one
            // joined string per element.
            doc.getDocumentElement().normalize();

            return doc;

        } catch (IOException | SAXException e) {
            LOGGER.warn("Error reading XML file: {}", xmlFile.filename());
            LOGGER.warn("Exception:", e);
            // A null return makes execute skip the file, so no rule sees it and no issue is raised
            // for it.
            return null;
        }
    }

    public static void createIssueOnFile(SensorContext context, InputFile inputFile, String ruleKey, String message, Node node) {
        LOGGER.debug("{}: issue on line: {}", ruleKey, node.getUserData("lineNumber"));
        NewIssue newIssue = context.newIssue().forRule(RuleKey.of("madriddigital-xml", ruleKey));
        // The node must carry a "lineNumber" user-data string that is a valid line of the file. If
        // the entry is absent, parseInt receives null and throws NumberFormatException.
        NewIssueLocation primaryLocation = newIssue.newLocation()
                .on(inputFile)
                .at(inputFile.selectLine(Integer.parseInt((String) node.getUserData("lineNumber"))))
                .message(message);
        newIssue.at(primaryLocation);
        newIssue.save();
    }

    /**
     * File-level variant with no line range, for checks that have no DOM node at hand, such as
     * those that read the pom through the Maven model.
     */
    public static void createIssueOnFile(SensorContext context, InputFile inputFile, String ruleKey, String message) {
        NewIssue newIssue = context.newIssue().forRule(RuleKey.of("madriddigital-xml", ruleKey));
        NewIssueLocation primaryLocation = newIssue.newLocation()
                .on(inputFile)
                .message(message);
        newIssue.at(primaryLocation);
        newIssue.save();
    }

}
