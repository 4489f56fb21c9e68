/*
 * Runs this plugin's filesystem checks once per analysis and provides helpers that turn a rule key
 * and a message into a saved issue. describe ties the sensor to the plugin's rule repository.
 * execute calls each check's static scan in a fixed order and passes all of them the same
 * SensorContext. The three static helpers combine the repository key with a short rule key. Each
 * helper attaches one location to the project, to a file or to a single line, and then saves the
 * issue.
 */
package es.jaltanix.madriddigital.sonar.filesystem;

import es.jaltanix.madriddigital.sonar.filesystem.checks.JAPI0002JapiImplRestCheck;
import es.jaltanix.madriddigital.sonar.filesystem.checks.JAPI0005JAPI_PAQUETE_RECURSOSCheck;
import es.jaltanix.madriddigital.sonar.filesystem.checks.JAPI0011JAPI_STATUSCheck;
import es.jaltanix.madriddigital.sonar.filesystem.checks.JAPI0015JAPI_VARIABLES_CONFIGURACIONCheck;
import es.jaltanix.madriddigital.sonar.filesystem.checks.SJ1003SNServiceImplCheck;
import es.jaltanix.madriddigital.sonar.filesystem.checks.SJ301SqlSelectCheck;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.Sensor;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.batch.sensor.SensorDescriptor;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.api.batch.sensor.issue.NewIssueLocation;
import org.sonar.api.rule.RuleKey;

public class FileSystemSensor implements Sensor {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileSystemSensor.class);

    @Override
    public void describe(SensorDescriptor descriptor) {
        descriptor.name("MadridDigital FileSystem Sensor");
        // Declaring the repository makes SonarQube run this sensor only when at least one rule of
        // that repository is active in the quality profile.
        descriptor.createIssuesForRuleRepositories(FileSystemConstants.REPOSITORY_KEY);
    }

    /**
     * Each scan runs to completion before the next one starts. None of the calls is wrapped in a
     * catch, so an exception from one check stops the checks after it.
     */
    @Override
    public void execute(SensorContext context) {
        LOGGER.debug("FileSystem Sensor: Scanning generic file system checks...");

        // scan sql select
        SJ301SqlSelectCheck.scan(context);

        // scan SNServiceImpl
        SJ1003SNServiceImplCheck.scan(context);

        // scan JAPI0002_JAPI_IMPL_REST
        JAPI0002JapiImplRestCheck.scan(context);

        // scan JAPI0005_JAPI_PAQUETE_RECURSOS
        JAPI0005JAPI_PAQUETE_RECURSOSCheck.scan(context);

        // scan JAPI_STATUS -> JAPI0011_JAPI_STATUS
        JAPI0011JAPI_STATUSCheck.scan(context);

        // scan variables de configuracion JAPI0015_JAPI_VARIABLES_CONFIGURACION
        JAPI0015JAPI_VARIABLES_CONFIGURACIONCheck.scan(context);

        LOGGER.debug("FileSystem Sensor: generic filesystem checks done!");
        }

    /**
     * Puts the issue on the project instead of a file. ruleKey is the short key, so "X" becomes
     * rule key madriddigital-fs:X through RuleKey.of.
     */
    public static void createIssueOnProject(SensorContext context, String ruleKey, String message) {
        // Issue to Root Module
        LOGGER.debug("{}: issue on project: {}", ruleKey, context.project().key());
        final NewIssue newIssue = context.newIssue()
                .forRule(RuleKey.of(FileSystemConstants.REPOSITORY_KEY, ruleKey));

        // Configuración asignada al proyecto issue
        final NewIssueLocation primaryLocation = newIssue
                .newLocation()
                .on(context.project())
                .message(message);

        // at() sets the primary location, and save() must follow or the issue is not reported.
        newIssue.at(primaryLocation);
        newIssue.save();
    }

    /**
     * Variant for a whole file: the location has no text range, so the issue points at the file as
     * a whole.
     */
    public static void createIssueOnFile(SensorContext context, InputFile inputFile, String ruleKey, String message) {

        final NewIssue newIssue = context.newIssue()
                .forRule(RuleKey.of(FileSystemConstants.REPOSITORY_KEY, ruleKey));

        final NewIssueLocation primaryLocation = newIssue
                .newLocation()
                .on(inputFile)
                .message(message);

        newIssue.at(primaryLocation);
        newIssue.save();
    }

    /**
     * lineNumber is 1-based, and selectLine throws if it lies outside the file's lines.
     * FileSystemUtils.findLine returns values in this form and falls back to 1.
     */
    public static void createIssueOnFile(SensorContext context, InputFile inputFile, String ruleKey, String message, int lineNumber) {
        LOGGER.debug("{}: issue on line: {}", ruleKey, lineNumber);

        final NewIssue newIssue = context.newIssue()
                .forRule(RuleKey.of(FileSystemConstants.REPOSITORY_KEY, ruleKey));

        final NewIssueLocation primaryLocation = newIssue
                .newLocation()
                .on(inputFile)
                .at(inputFile.selectLine(lineNumber))
                .message(message);

        newIssue.at(primaryLocation);
        newIssue.save();
    }
}
