package es.jaltanix.madriddigital.sonar.filesystem;

import org.sonar.api.server.rule.RulesDefinition;
import org.sonar.api.server.rule.RulesDefinitionAnnotationLoader;

public class FileSystemRulesDefinition implements RulesDefinition {

    @Override
    public void define(Context context) {
        NewRepository repository = context
                .createRepository(FileSystemConstants.REPOSITORY_KEY, FileSystemConstants.LANGUAGE_KEY)
                .setName(FileSystemConstants.REPOSITORY_NAME);

        // Key, name and description of each rule come from the @Rule annotation of its check class.
        new RulesDefinitionAnnotationLoader().load(repository, RulesList.getChecks().toArray(new Class[0]));
        // Without done() the repository is never added to the context, and none of its rules reach
        // the server.
        repository.done();
    }

}
