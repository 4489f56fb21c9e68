package es.jaltanix.madriddigital.sonar.xml;

import org.sonar.api.server.rule.RulesDefinition;
import org.sonar.api.server.rule.RulesDefinitionAnnotationLoader;

/**
 * Repositorio "madriddigital-xml" del lenguaje xml, con las reglas que carga XmlRulesList a partir
 * de su anotación org.sonar.check.Rule.
 */
public class XmlRulesDefinition implements RulesDefinition {

    @Override
    public void define(Context context) {
        // The key must match the one used by XmlRule and XmlSensor.
        NewRepository repository = context.createRepository("madriddigital-xml", "xml")
                .setName("Madrid Digital XML Analyzer");
        // The empty array only sets the element type; toArray sizes the result to the list.
        new RulesDefinitionAnnotationLoader().load(repository, XmlRulesList.getChecks().toArray(new Class[0]));
        // Until done() is called, the repository is not part of the context.
        repository.done();
    }

}
