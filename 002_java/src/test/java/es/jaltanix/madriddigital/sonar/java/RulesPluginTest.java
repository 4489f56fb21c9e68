/*
 * Checks the plugin's wiring against SonarQube API test contexts. RulesPlugin must add exactly the
 * rules definition and the check registrar, and CustomRulesDefinition must fill the
 * madriddigital-java repository with its 28 rule keys. FileCheckRegistrar must give the Java
 * checks of RulesList to that same repository key. Each test builds and inspects its own context,
 * so the tests share no state.
 */
package es.jaltanix.madriddigital.sonar.java;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.impl.server.RulesDefinitionContext;
import org.sonar.api.internal.PluginContextImpl;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.server.rule.RulesDefinition;
import org.sonar.api.utils.Version;
import org.sonar.plugins.java.api.CheckRegistrar;

class RulesPluginTest {

  @Test
  void define_registers_rules_definition_and_registrar() {
    // The runtime is needed only to build the context; no assertion reads it.
    Plugin.Context context = new PluginContextImpl.Builder()
      .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(8, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY))
      .build();
    new RulesPlugin().define(context);
    // containsExactly also fixes the order: the rules definition first, then the registrar.
    assertThat(context.getExtensions()).containsExactly(CustomRulesDefinition.class, FileCheckRegistrar.class);
  }

  @Test
  void repository_holds_the_28_java_rules() {
    RulesDefinition.Context context = new RulesDefinitionContext();
    new CustomRulesDefinition().define(context);
    RulesDefinition.Repository repository = context.repository("madriddigital-java");
    assertThat(repository.language()).isEqualTo("java");
    // Order is free here, but adding a rule to the definition or dropping one without changing
    // this list fails the test.
    assertThat(repository.rules()).extracting(RulesDefinition.Rule::key).containsExactlyInAnyOrder(
      "SJ073", "SJ074", "SJ076", "SJ144", "SJ149", "SJ150", "SJ219", "SJ297", "SJ335", "SJ349", "SJ624", "SJ703",
      "SJ720", "SJ059", "SJ145", "SJ1027", "SJ1035", "SJ1051", "JAPI0003", "JAPI0004", "JAPI0006", "JAPI0007",
      "JAPI0008", "JAPI0009", "JAPI0010", "JAPI0012", "JAPI0013", "JAPI0014");
  }

  @Test
  void registrar_hands_the_checks_to_the_repository() {
    CheckRegistrar.RegistrarContext context = new CheckRegistrar.RegistrarContext();
    new FileCheckRegistrar().register(context);
    assertThat(context.repositoryKey()).isEqualTo("madriddigital-java");
    // containsExactlyElementsOf requires the checks of RulesList in the order RulesList gives
    // them, so the registrar may not filter or reorder them.
    assertThat(context.checkClasses()).containsExactlyElementsOf(RulesList.getJavaChecks());
  }

}
