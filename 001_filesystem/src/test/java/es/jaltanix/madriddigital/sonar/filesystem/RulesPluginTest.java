/*
 * Checks the plugin wiring end to end. It first checks the extensions registered by RulesPlugin.
 * It then checks the rules loaded into the repository by FileSystemRulesDefinition and the rules
 * activated by the built-in FileSystemProfile, and both must be the same six keys.
 */
package es.jaltanix.madriddigital.sonar.filesystem;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.internal.PluginContextImpl;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.server.profile.BuiltInQualityProfilesDefinition;
import org.sonar.api.server.rule.RulesDefinition;
import org.sonar.api.utils.Version;

class RulesPluginTest {

    private static final String[] RULE_KEYS = {"SJ301", "SJ1003", "JAPI0002", "JAPI0005", "JAPI0011", "JAPI0015"};

    @Test
    void pluginRegistersRepositoryAndProfileWithTheSixRules() {
        // PluginContextImpl needs a runtime; the values given here make it a Community server.
        Plugin.Context pluginContext = new PluginContextImpl.Builder()
                .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(8, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY))
                .build();
        new RulesPlugin().define(pluginContext);
        // Six extensions in total, of which the four plugin classes are named explicitly.
        assertThat(pluginContext.getExtensions()).hasSize(6).contains(FileSystemLanguage.class, FileSystemProfile.class,
                FileSystemRulesDefinition.class, FileSystemSensor.class);

        RulesDefinition.Context rules = new RulesDefinition.Context();
        new FileSystemRulesDefinition().define(rules);
        RulesDefinition.Repository repository = rules.repository(FileSystemConstants.REPOSITORY_KEY);
        assertThat(repository.language()).isEqualTo(FileSystemConstants.LANGUAGE_KEY);
        // The rule keys come from the @Rule annotations of the checks, so a check with no
        // annotation or a changed key breaks this assertion.
        assertThat(repository.rules()).extracting(RulesDefinition.Rule::key).containsExactlyInAnyOrder(RULE_KEYS);

        BuiltInQualityProfilesDefinition.Context profiles = new BuiltInQualityProfilesDefinition.Context();
        new FileSystemProfile().define(profiles);
        // The profile must activate exactly the six repository rules, with none left out.
        assertThat(profiles.profile(FileSystemConstants.LANGUAGE_KEY, "FileSystem Checks").rules())
                .extracting(BuiltInQualityProfilesDefinition.BuiltInActiveRule::ruleKey).containsExactlyInAnyOrder(RULE_KEYS);
    }
}
