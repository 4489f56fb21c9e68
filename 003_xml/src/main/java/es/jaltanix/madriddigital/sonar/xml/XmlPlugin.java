package es.jaltanix.madriddigital.sonar.xml;

import org.sonar.api.Plugin;

/**
 * <p>
 * This class is the entry point for all Extensions.
 * </p>
 */
public class XmlPlugin implements Plugin {

    /**
     * Implementation @see {@link Plugin#define(Context)}
     */
    @Override
    public void define(Context context) {
        // properties
        context.addExtensions(XmlPluginProperties.getProperties());

        // rules
        context.addExtension(XmlRulesDefinition.class);

        // sensors :
        context.addExtension(XmlSensor.class);
    }

}
