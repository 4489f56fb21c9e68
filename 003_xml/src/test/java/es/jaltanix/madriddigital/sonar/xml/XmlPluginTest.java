package es.jaltanix.madriddigital.sonar.xml;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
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

class XmlPluginTest {

    @TempDir
    File baseDir;

    @Test
    void defineRegistersPropertiesRulesAndSensor() {
        Plugin.Context context = new PluginContextImpl.Builder()
                .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(8, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY))
                .build();
        new XmlPlugin().define(context);
        assertThat(context.getExtensions()).hasSize(4).contains(XmlRulesDefinition.class, XmlSensor.class);

        RulesDefinition.Context rulesContext = new RulesDefinition.Context();
        new XmlRulesDefinition().define(rulesContext);
        RulesDefinition.Repository repository = rulesContext.repository("madriddigital-xml");
        assertThat(repository.language()).isEqualTo("xml");
        assertThat(repository.rules()).extracting(RulesDefinition.Rule::key).containsExactlyInAnyOrder("SJ1010", "JAPI0001");
    }

    @Test
    void springDescriptorsAreReportedOnTheirLineButTheAllowedOne() {
        SensorContextTester context = contextWithRule("SJ1010");
        addXml(context, "app/src/main/resources/context.xml",
                "<?xml version=\"1.0\"?>\n<!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN//EN\" \"http://localhost:1/spring-beans.dtd\">\n"
                        + "<beans>\n  <bean id=\"a\"/>\n</beans>\n");
        addXml(context, "web/src/main/webapp/WEB-INF/beans.xml", "<beans>\n</beans>\n");
        addXml(context, "app/broken.xml", "<beans>\n");

        new XmlSensor().execute(context);

        assertThat(context.allIssues()).extracting(i -> i.primaryLocation().inputComponent().key(), i -> i.primaryLocation().textRange().start().line())
                .containsExactly(tuple("module:app/src/main/resources/context.xml", 3));
    }

    @Test
    void pomMustInheritTheArchetypeAndUseAllowedGroupIds() {
        SensorContextTester context = contextWithRule("JAPI0001");
        addXml(context, "pom.xml", "<project>\n  <groupId>es.madrid.app</groupId>\n"
                + "  <parent><groupId>org.springframework.boot</groupId><artifactId>spring-boot-starter-parent</artifactId></parent>\n"
                + "  <dependencies>\n"
                + "    <dependency><groupId>org.madrid.core.web</groupId><artifactId>w</artifactId>\n"
                + "      <exclusions><exclusion><groupId>commons-logging</groupId><artifactId>commons-logging</artifactId></exclusion></exclusions>\n"
                + "    </dependency>\n"
                + "    <dependency><groupId>es.madrid.app</groupId><artifactId>lib</artifactId></dependency>\n"
                + "    <dependency><groupId>com.foreign</groupId><artifactId>x</artifactId></dependency>\n"
                + "  </dependencies>\n</project>\n");
        addXml(context, "mod/pom.xml", "<project>\n  <groupId>es.madrid.app</groupId>\n  <beans/>\n</project>\n");

        new XmlSensor().execute(context);

        assertThat(context.allIssues()).extracting(Issue::ruleKey).containsOnly(RuleKey.of("madriddigital-xml", "JAPI0001"));
        assertThat(context.allIssues()).extracting(i -> i.primaryLocation().message()).containsExactlyInAnyOrder(
                "JAPI0001: El proyecto debe heredar del arquetipo: japi-arquetipo-padre-spring-boot",
                "JAPI0001: se ha detectado una dependencia no permitida en el pom.xml: com.foreign",
                "JAPI0001: No se ha especificado etiqueta 'parent' en el pom.xml, El proyecto debe heredar del arquetipo: japi-arquetipo-padre-spring-boot");
    }

    private SensorContextTester contextWithRule(String ruleKey) {
        SensorContextTester context = SensorContextTester.create(baseDir);
        context.setActiveRules(new ActiveRulesBuilder()
                .addRule(new NewActiveRule.Builder().setRuleKey(RuleKey.of("madriddigital-xml", ruleKey)).build())
                .build());
        return context;
    }

    private static void addXml(SensorContextTester context, String path, String contents) {
        context.fileSystem().add(TestInputFileBuilder.create("module", path).setLanguage("xml").setCharset(StandardCharsets.UTF_8).setContents(contents).build());
    }
}
