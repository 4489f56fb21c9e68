/*
 * Registers the rules definition and the file check registrar as extensions of the Sonar plugin.
 */
package es.jaltanix.madriddigital.sonar.java;

import org.sonar.api.Plugin;

public class RulesPlugin implements Plugin {

  @Override
  public void define(Context context) {
    context.addExtension(CustomRulesDefinition.class);
    context.addExtension(FileCheckRegistrar.class);
  }
  
}
