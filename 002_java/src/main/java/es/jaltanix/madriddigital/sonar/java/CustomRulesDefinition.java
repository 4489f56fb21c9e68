package es.jaltanix.madriddigital.sonar.java;

import org.sonar.api.server.rule.RulesDefinition;
import org.sonar.api.server.rule.RulesDefinitionAnnotationLoader;

/**
 * Rule repository for language java; each rule is read from the @Rule annotation of a check in
 * RulesList.
 */
public class CustomRulesDefinition implements RulesDefinition {

  /**
   * FileCheckRegistrar registers the check classes under this same key, so definitions and checks
   * meet.
   */
  public static final String REPOSITORY_KEY = "madriddigital-java";

  @Override
  public void define(Context context) {
    NewRepository repository = context.createRepository(REPOSITORY_KEY, "java")
      .setName("Madrid Digital Java Analyzer");
    new RulesDefinitionAnnotationLoader().load(repository, RulesList.getChecks().toArray(new Class[0]));
    repository.done();
  }

}
