/*
 * Registers with the SonarQube plugin context the property definitions returned by
 * FileSystemPluginProperties.getProperties() and four extension classes, which are added by class
 * so the platform creates them.
 */
package es.jaltanix.madriddigital.sonar.filesystem;

import org.sonar.api.Plugin;

public class RulesPlugin implements Plugin {

    /**
     * Main function to define the plugin
     */
    @Override
    public void define(Context context) {

        context.addExtensions(FileSystemPluginProperties.getProperties());
        context.addExtension(FileSystemLanguage.class);
        context.addExtension(FileSystemProfile.class);
        context.addExtension(FileSystemRulesDefinition.class);
        context.addExtension(FileSystemSensor.class);
    }

}
