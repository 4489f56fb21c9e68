/*
 * Tests the XML plugin on three levels: registration of its extensions and of the
 * madriddigital-xml repository, XmlSensor runs over in-memory files with a single rule activated,
 * and individual XmlRule checks given a document read by PositionalXMLReader without the sensor.
 * Input files are built with the module key module, so their keys read module:<path>. Several
 * tests reuse one check instance over a sequence of files and expect issues only where a file
 * itself lacks something. This shows that a check carries no findings from one file into the next.
 */
package es.jaltanix.madriddigital.sonar.xml;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import es.jaltanix.madriddigital.sonar.xml.checks.SJ007ImplWsCheck;
import es.jaltanix.madriddigital.sonar.xml.checks.SJ1038INTWSCheck;
import es.jaltanix.madriddigital.sonar.xml.checks.SJ1044SBAuditCheck;
import es.jaltanix.madriddigital.sonar.xml.checks.SJ1052SOLCorreoCheck;
import es.jaltanix.madriddigital.sonar.xml.checks.SJ155Log4jCheck;
import es.jaltanix.madriddigital.sonar.xml.checks.SJ508ImplBatchCheck;
import es.jaltanix.madriddigital.sonar.xml.checks.SJ510LibParentCheck;
import es.jaltanix.madriddigital.sonar.xml.checks.SJ511ImplWebCheck;
import es.jaltanix.madriddigital.sonar.xml.checks.SJ515ImplRestCheck;
import es.jaltanix.madriddigital.sonar.xml.util.PositionalXMLReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.fs.internal.DefaultInputFile;
import org.sonar.api.batch.fs.internal.TestInputFileBuilder;
import org.sonar.api.batch.rule.internal.ActiveRulesBuilder;
import org.sonar.api.batch.rule.internal.NewActiveRule;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.api.batch.sensor.issue.Issue;
import org.sonar.api.internal.PluginContextImpl;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.rule.RuleKey;
import org.sonar.api.server.rule.RulesDefinition;
import org.sonar.api.utils.Version;
import org.w3c.dom.Document;

class XmlPluginTest {

    /**
     * The three mail constants together form a complete setup; this sender bean gives its host as
     * a nested value element.
     */
    private static final String MAIL_SENDER = "  <bean id=\"mailSender\" class=\"org.springframework.mail.javamail.JavaMailSenderImpl\">"
            + "<property name=\"host\"><value>smtp.madrid.org</value></property></bean>\n";
    /**
     * A message template bean with no properties.
     */
    private static final String MAIL_TEMPLATE = "  <bean id=\"plantilla\" class=\"org.springframework.mail.SimpleMailMessage\"/>\n";
    /**
     * A service bean that points at the other two beans by id through ref elements. Each constant
     * ends in a newline, so the beans fall on separate lines.
     */
    private static final String MAIL_SERVICE = "  <bean id=\"servicio\" class=\"es.madrid.app.ServicioCorreo\">"
            + "<property name=\"mailSender\"><ref bean=\"mailSender\"/></property><property name=\"plantilla\"><ref bean=\"plantilla\"/></property></bean>\n";

    /**
     * JUnit gives each test a new temporary directory. It serves as the context base directory
     * and, in the log4j test, holds a real properties file.
     */
    @TempDir
    File baseDir;

    /**
     * Registration only; no file is scanned.
     */
    @Test
    void defineRegistersPropertiesRulesAndSensor() {
        Plugin.Context context = new PluginContextImpl.Builder()
                .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(8, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY))
                .build();
        new XmlPlugin().define(context);
        // Four extensions in all: the rules definition, the sensor and two more that are not named
        // here, so adding an extension means updating the count.
        assertThat(context.getExtensions()).hasSize(4).contains(XmlRulesDefinition.class, XmlSensor.class);

        RulesDefinition.Context rulesContext = new RulesDefinition.Context();
        new XmlRulesDefinition().define(rulesContext);
        RulesDefinition.Repository repository = rulesContext.repository("madriddigital-xml");
        assertThat(repository.language()).isEqualTo("xml");
        // Only these two rules are in the repository; the other checks used below are run
        // directly.
        assertThat(repository.rules()).extracting(RulesDefinition.Rule::key).containsExactlyInAnyOrder("SJ1010", "JAPI0001");
    }

    /**
     * Runs the sensor with SJ1010 active over three files: a descriptor under src/main/resources,
     * one under WEB-INF and a malformed one.
     */
    @Test
    void springDescriptorsAreReportedOnTheirLineButTheAllowedOne() {
        SensorContextTester context = contextWithRule("SJ1010");
        // The DOCTYPE names an external DTD, which the reader's load-external-dtd setting keeps
        // from being fetched during the parse.
        addXml(context, "app/src/main/resources/context.xml",
                "<?xml version=\"1.0\"?>\n<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN//EN\" \"http://localhost:1/spring-beans.dtd\">\n"
                        + "<beans>\n  <bean id=\"a\"/>\n</beans>\n");
        // This is the descriptor the test name calls allowed: it sits under WEB-INF and yields no
        // issue.
        addXml(context, "web/src/main/webapp/WEB-INF/beans.xml", "<beans>\n</beans>\n");
        // The root is never closed, so parsing fails; the expected issues show that the run goes
        // on and reports nothing for this file.
        addXml(context, "app/broken.xml", "<beans>\n");

        new XmlSensor().execute(context);

        assertThat(context.allIssues()).extracting(i -> i.primaryLocation().inputComponent().key(), i -> i.primaryLocation().textRange().start().line())
                .containsExactly(tuple("module:app/src/main/resources/context.xml", 3));
    }

    /**
     * Two poms go through the sensor with only JAPI0001 active.
     */
    @Test
    void pomMustInheritTheArchetypeAndUseAllowedGroupIds() {
        SensorContextTester context = contextWithRule("JAPI0001");
        // The parent here is not the archetype, which gives the first expected message. Of the
        // dependency groupIds only com.foreign is reported: the project's own es.madrid.app and
        // org.madrid.core.web pass. commons-logging appears only inside exclusions and is not
        // treated as a dependency.
        addXml(context, "pom.xml", "<project>\n  <groupId>es.madrid.app</groupId>\n"
                + "  <parent><groupId>org.springframework.boot</groupId><artifactId>spring-boot-starter-parent</artifactId></parent>\n"
                + "  <dependencies>\n"
                + "    <dependency><groupId>org.madrid.core.web</groupId><artifactId>w</artifactId>\n"
                + "      <exclusions><exclusion><groupId>commons-logging</groupId><artifactId>commons-logging</artifactId></exclusion></exclusions>\n"
                + "    </dependency>\n"
                + "    <dependency><groupId>es.madrid.app</groupId><artifactId>lib</artifactId></dependency>\n"
                + "    <dependency><groupId>com.foreign</groupId><artifactId>x</artifactId></dependency>\n"
                + "  </dependencies>\n</project>\n");
        // A pom with no parent element gets the third message. Its beans element yields nothing,
        // since the assertion below admits JAPI0001 issues only.
        addXml(context, "mod/pom.xml", "<project>\n  <groupId>es.madrid.app</groupId>\n  <beans/>\n</project>\n");

        new XmlSensor().execute(context);

        assertThat(context.allIssues()).extracting(Issue::ruleKey).containsOnly(RuleKey.of("madriddigital-xml", "JAPI0001"));
        // Three messages in any order: two from pom.xml and one from mod/pom.xml.
        assertThat(context.allIssues()).extracting(i -> i.primaryLocation().message()).containsExactlyInAnyOrder(
                "JAPI0001: El proyecto debe heredar del arquetipo: japi-arquetipo-padre-spring-boot",
                "JAPI0001: se ha detectado una dependencia no permitida en el pom.xml: com.foreign",
                "JAPI0001: No se ha especificado etiqueta 'parent' en el pom.xml, El proyecto debe heredar del arquetipo: japi-arquetipo-padre-spring-boot");
    }

    /**
     * The module pom declares no groupId of its own.
     */
    @Test
    void moduleDependenciesAreCheckedAgainstTheGroupIdInheritedFromTheParent() {
        SensorContextTester context = contextWithRule("JAPI0001");
        // es.madrid.app still passes because it matches the groupId of the parent, while
        // com.foreign is reported; the archetype parent draws no message.
        addXml(context, "mod/pom.xml", "<project>\n"
                + "  <parent><groupId>es.madrid.app</groupId><artifactId>japi-arquetipo-padre-spring-boot</artifactId></parent>\n"
                + "  <dependencies>\n"
                + "    <dependency><groupId>es.madrid.app</groupId><artifactId>lib</artifactId></dependency>\n"
                + "    <dependency><groupId>com.foreign</groupId><artifactId>x</artifactId></dependency>\n"
                + "  </dependencies>\n</project>\n");

        new XmlSensor().execute(context);

        // Exactly one issue, so neither the parent nor the es.madrid.app dependency is reported.
        assertThat(context.allIssues()).extracting(i -> i.primaryLocation().message())
                .containsExactly("JAPI0001: se ha detectado una dependencia no permitida en el pom.xml: com.foreign");
    }

    /**
     * No rule is activated here; the checks are called directly.
     */
    @Test
    void pomWithoutParentIsReportedByTheArchetypeChecks() throws Exception {
        SensorContextTester context = SensorContextTester.create(baseDir);
        DefaultInputFile pom = addXml(context, "pom.xml", "<project>\n  <groupId>es.madrid.app</groupId>\n  <artifactId>app</artifactId>\n</project>\n");
        // Each archetype check scans the same parentless pom in turn through scanFile, not through
        // the sensor.
        for (XmlRule check : Arrays.asList(new SJ515ImplRestCheck(), new SJ007ImplWsCheck(), new SJ508ImplBatchCheck(),
                new SJ510LibParentCheck(), new SJ511ImplWebCheck())) {
            scanFile(check, context, pom);
        }

        // containsExactly fixes the order, which follows the loop; each check reports its own
        // archetype once.
        assertThat(context.allIssues()).extracting(i -> i.primaryLocation().message()).containsExactly(
                "SJ515: El proyecto debe heredar del arquetipo atlasfrm-arquetipos-padre-rest",
                "SJ007: El proyecto debe heredar del arquetipo atlasfrm-arquetipos-padre-servicioweb",
                "SJ508: El proyecto debe heredar del arquetipo atlasfrm-arquetipos-padre-batch",
                "SJ510: El proyecto debe heredar del arquetipo atlasfrm-arquetipos-padre-jar",
                "SJ511: El proyecto debe heredar del arquetipo atlasfrm-arquetipos-padre-web");
    }

    /**
     * The context file sets one audit property to true and the other to false.
     */
    @Test
    void auditPropertySetToTrueOnTheSessionFactoryIsReported() throws Exception {
        SensorContextTester context = SensorContextTester.create(baseDir);
        scanFile(new SJ1044SBAuditCheck(), context, addXml(context, "app/applicationContext-database.xml", "<beans>\n"
                + "  <bean class=\"atlas.audit.properties.AuditConstants\"/>\n"
                + "  <bean id=\"sessionFactory\" class=\"atlas.SessionFactoryBean\">\n"
                + "    <property name=\"configurationClass\"><value>atlas.audit.hibernate.cfg.AnnotationConfiguration</value></property>\n"
                + "    <property name=\"hibernateProperties\"><props>\n"
                + "      <prop key=\"atlas.audit.triggers\">true</prop>\n"
                + "      <prop key=\"atlas.audit.console_output\">false</prop>\n"
                + "    </props></property>\n"
                + "  </bean>\n</beans>\n"));

        assertThat(context.allIssues()).extracting(i -> i.primaryLocation().message(), i -> i.primaryLocation().textRange().start().line())
                .containsExactly(tuple("SJ1044: El valor de las propiedades atlas.audit.triggers y atlas.audit.console_output debe ser false.", 3));
    }

    @Test
    void auditCheckStartsEachFileAfresh() throws Exception {
        SensorContextTester context = SensorContextTester.create(baseDir);
        // One instance scans all four files in order. The app pom and app context supply the audit
        // dependency and the constants bean; the lib files supply neither.
        SJ1044SBAuditCheck check = new SJ1044SBAuditCheck();
        scanFile(check, context, addXml(context, "app/pom.xml", "<project><dependencies>\n"
                + "  <dependency><groupId>atlasfrm</groupId><artifactId>atlasfrm-auditoria-lib</artifactId></dependency>\n"
                + "</dependencies></project>\n"));
        scanFile(check, context, addXml(context, "app/applicationContext-database.xml",
                "<beans>\n  <bean class=\"atlas.audit.properties.AuditConstants\"/>\n</beans>\n"));
        scanFile(check, context, addXml(context, "lib/pom.xml", "<project>\n</project>\n"));
        scanFile(check, context, addXml(context, "lib/applicationContext-database.xml", "<beans>\n</beans>\n"));

        // Issues appear only for the two lib files; had the check kept what it found in the app
        // files, the lib files would have passed. The app context, which has no sessionFactory
        // bean, draws no issue.
        assertThat(context.allIssues()).extracting(i -> i.primaryLocation().inputComponent().key(), i -> i.primaryLocation().message()).containsExactly(
                tuple("module:lib/pom.xml", "SJ1044: No se encontraron las dependencias necesarias para acceder al servicio de auditoría."),
                tuple("module:lib/applicationContext-database.xml", "SJ1044: Bean con las constantes de auditoría no definido en applicationContext-database.xml."));
    }

    @Test
    void mailCheckStartsEachFileAfresh() throws Exception {
        SensorContextTester context = SensorContextTester.create(baseDir);
        // One instance reads a complete mail setup and then an empty beans file.
        SJ1052SOLCorreoCheck check = new SJ1052SOLCorreoCheck();
        scanFile(check, context, addXml(context, "app/applicationContext-services.xml",
                "<beans>\n" + MAIL_SENDER + MAIL_TEMPLATE + MAIL_SERVICE + "</beans>\n"));
        scanFile(check, context, addXml(context, "lib/applicationContext-services.xml", "<beans>\n</beans>\n"));

        // Only the empty lib file is reported, twice: for the missing sender bean and for the
        // missing templates. The complete app file yields nothing.
        assertThat(context.allIssues()).extracting(i -> i.primaryLocation().inputComponent().key(), i -> i.primaryLocation().message()).containsExactly(
                tuple("module:lib/applicationContext-services.xml", "SJ1052: El bean de Spring para el envio de correos no ha sido definido"),
                tuple("module:lib/applicationContext-services.xml", "SJ1052: Las plantillas para el envio de mensajes no han sido definidas"));
    }

    @Test
    void mailServiceMayComeBeforeTheBeansItReferences() throws Exception {
        SensorContextTester context = SensorContextTester.create(baseDir);
        // The service is declared before the sender and the template it references.
        scanFile(new SJ1052SOLCorreoCheck(), context, addXml(context, "app/applicationContext-services.xml",
                "<beans>\n" + MAIL_SERVICE + MAIL_SENDER + MAIL_TEMPLATE + "</beans>\n"));

        // There are no issues, so references are resolved against the whole file, not only against
        // beans seen earlier.
        assertThat(context.allIssues()).isEmpty();
    }

    @Test
    void mailHostMayBeGivenAsValueAttribute() throws Exception {
        SensorContextTester context = SensorContextTester.create(baseDir);
        // Here the sender's host is a value attribute on the property instead of a nested value
        // element.
        scanFile(new SJ1052SOLCorreoCheck(), context, addXml(context, "app/applicationContext-services.xml", "<beans>\n"
                + "  <bean id=\"mailSender\" class=\"org.springframework.mail.javamail.JavaMailSenderImpl\"><property name=\"host\" value=\"smtp.madrid.org\"/></bean>\n"
                + MAIL_TEMPLATE + MAIL_SERVICE + "</beans>\n"));

        // Both ways of giving the host are accepted.
        assertThat(context.allIssues()).isEmpty();
    }

    @Test
    void webServiceCheckStartsEachPomAfresh() throws Exception {
        SensorContextTester context = SensorContextTester.create(baseDir);
        // The same instance checks a pom with an app_ws_lib dependency and then a pom with none.
        SJ1038INTWSCheck check = new SJ1038INTWSCheck();
        scanFile(check, context, addXml(context, "app/pom.xml",
                "<project><dependencies>\n  <dependency><groupId>es.madrid.app</groupId><artifactId>app_ws_lib</artifactId></dependency>\n</dependencies></project>\n"));
        scanFile(check, context, addXml(context, "lib/pom.xml", "<project>\n</project>\n"));

        // Only lib/pom.xml is reported, so the first pom's dependency does not count for the
        // second.
        assertThat(context.allIssues()).extracting(i -> i.primaryLocation().inputComponent().key(), i -> i.primaryLocation().message()).containsExactly(
                tuple("module:lib/pom.xml", "SJ1038: No se encontraron las dependencias necesarias para utilizar el invocador de servicios web."));
    }

    @Test
    void log4jLevelGivenAsLiteralIsCheckedAsTheLevel() throws Exception {
        // environment.properties is written to disk under the module base directory given to
        // log4j2.xml below, and the placeholders are looked up there.
        Path resources = Files.createDirectories(baseDir.toPath().resolve("src/main/resources"));
        StringBuilder xml = new StringBuilder("<Configuration><Properties>\n"
                + "  <Property name=\"rootLevel\">info</Property>\n  <Property name=\"levelAuditar\"></Property>\n");
        StringBuilder environment = new StringBuilder();
        // Eleven logger names, each written as a ${name} placeholder and defined as INFO in the
        // properties file.
        for (String name : Arrays.asList("levelTodoAtlas", "levelSeguridad", "levelFica", "levelAtlasBusquedas", "levelClientews", "levelRestLib",
                "levelAtlasComponentes", "levelHibernateSQL", "levelHibernate", "levelLogAplicacion", "levelMessagesAxis")) {
            // For levelFica this appends <Property name="levelFica">${levelFica}</Property> on its
            // own line.
            xml.append("  <Property name=\"").append(name).append("\">${").append(name).append("}</Property>\n");
            // This adds the matching levelFica=INFO line to the properties text.
            environment.append(name).append("=INFO\n");
        }
        Files.write(resources.resolve("environment.properties"), environment.toString().getBytes(StandardCharsets.UTF_8));
        SensorContextTester context = SensorContextTester.create(baseDir);
        // Built by hand, unlike addXml, so that the module base directory can be set. It is not
        // added to the context file system, which scanFile does not need.
        DefaultInputFile log4j = TestInputFileBuilder.create("module", "src/main/resources/log4j2.xml").setModuleBaseDir(baseDir.toPath())
                .setLanguage("xml").setCharset(StandardCharsets.UTF_8).setContents(xml.append("</Properties></Configuration>\n").toString()).build();

        scanFile(new SJ155Log4jCheck(), context, log4j);

        assertThat(context.allIssues()).extracting(i -> i.primaryLocation().message(), i -> i.primaryLocation().textRange().start().line())
                .containsExactly(tuple("SJ155: El valor del logger 'levelAuditar' no es válido. La propiedad levelAuditar es '' y debe ser DEBUG, INFO, WARN, ERROR o FATAL", 3));
    }

    /**
     * Feeds one file to one check without the sensor: read with line numbers, normalize, then
     * scan.
     */
    private static void scanFile(XmlRule check, SensorContextTester context, InputFile inputFile) throws Exception {
        Document document = PositionalXMLReader.readXML(inputFile.inputStream());
        // normalize merges adjacent text nodes and removes empty ones across the whole tree, as
        // the DOM standard defines.
        document.getDocumentElement().normalize();
        check.scanFile(context, inputFile, document);
    }

    /**
     * Activates a single rule of madriddigital-xml, the repository key that XmlRulesDefinition
     * creates, for the tests that run XmlSensor.
     */
    private SensorContextTester contextWithRule(String ruleKey) {
        SensorContextTester context = SensorContextTester.create(baseDir);
        context.setActiveRules(new ActiveRulesBuilder()
                .addRule(new NewActiveRule.Builder().setRuleKey(RuleKey.of("madriddigital-xml", ruleKey)).build())
                .build());
        return context;
    }

    private static DefaultInputFile addXml(SensorContextTester context, String path, String contents) {
        // The module key module gives the file the key module:<path>, and the contents come from
        // the string, not from disk.
        DefaultInputFile inputFile = TestInputFileBuilder.create("module", path).setLanguage("xml").setCharset(StandardCharsets.UTF_8).setContents(contents).build();
        // Adding the file to the file system is what makes it visible to an XmlSensor run.
        context.fileSystem().add(inputFile);
        return inputFile;
    }
}
