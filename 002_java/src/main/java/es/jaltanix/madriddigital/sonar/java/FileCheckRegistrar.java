package es.jaltanix.madriddigital.sonar.java;

import org.sonar.plugins.java.api.CheckRegistrar;

/**
 * Hands the checks of RulesList to the Java analyzer, which runs those whose rule is active.
 */
public class FileCheckRegistrar implements CheckRegistrar {

  @Override
  public void register(RegistrarContext registrarContext) {
    // Main-code checks and test-code checks go in as two separate lists for one repository.
    registrarContext.registerClassesForRepository(CustomRulesDefinition.REPOSITORY_KEY,
      RulesList.getJavaChecks(), RulesList.getJavaTestChecks());
  }

}
