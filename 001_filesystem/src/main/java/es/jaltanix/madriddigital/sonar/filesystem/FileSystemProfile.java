/*
 * Creates a built-in quality profile named "FileSystem Checks" for language "fs". It activates
 * each check class listed by RulesList under the plugin's repository key, taking the rule key from
 * the class's @Rule annotation.
 */
package es.jaltanix.madriddigital.sonar.filesystem;

import org.sonar.api.server.profile.BuiltInQualityProfilesDefinition;
import org.sonar.api.utils.AnnotationUtils;
import org.sonar.check.Rule;

public class FileSystemProfile implements BuiltInQualityProfilesDefinition {

    @Override
    public void define(BuiltInQualityProfilesDefinition.Context context) {
        BuiltInQualityProfilesDefinition.NewBuiltInQualityProfile profile = context.createBuiltInQualityProfile("FileSystem Checks", "fs");

        for (Class ruleClass : RulesList.getChecks()) {
            Rule ruleAnnotation = AnnotationUtils.getAnnotation(ruleClass, Rule.class);
            profile.activateRule(FileSystemConstants.REPOSITORY_KEY, ruleAnnotation.key());
        }

        // done() is called after every activation so the profile is registered with all of them.
        profile.done();
    }

}
