/*
 * Declares the settings the plugin registers with SonarQube. There are two property sets, one for
 * the web.xml hash rule (SJ702) and one for the faces-config.xml hash rule (SJ1014). Each set is
 * shown as a form whose entries pair an Atlas version with a comma-separated list of allowed MD5
 * hashes. Every key is built by appending a suffix to PLUGIN_KEY, so changing PLUGIN_KEY renames
 * every stored setting. XmlPlugin.define hands the list from getProperties to the plugin context.
 */
package es.jaltanix.madriddigital.sonar.xml;

import java.util.Arrays;
import java.util.List;

import org.sonar.api.PropertyType;
import org.sonar.api.config.PropertyDefinition;
import org.sonar.api.config.PropertyFieldDefinition;

/**
 * Esta clase contiene las property del plugin.
 */
public class XmlPluginProperties {

	/**
	 * Plugin property values
	 */
	public static final String PLUGIN_KEY = "madriddigital-xml-custom-rules";
	
	/**
	 * Plugin name
	 */
	public static final String PLUGIN_NAME = "Madrid Digital XML Custom Rules";

	/**
	 * Property keys
	 */
	public static final String SJ702_WEBXML_SETTINGS = PLUGIN_KEY + ".sj702";
	/**
	 * These are the field keys inside the SJ702 form. With PLUGIN_KEY as shown, they expand to
	 * "madriddigital-xml-custom-rules.version.sj702" and
	 * "madriddigital-xml-custom-rules.md5.sj702".
	 */
	public static final String SJ702_WEBXML_ATLAS_VERSION= PLUGIN_KEY + ".version.sj702";
	public static final String SJ702_WEBXML_MD5 = PLUGIN_KEY + ".md5.sj702";

	/**
	 * The SJ1014 keys mirror the SJ702 ones and differ only in the suffix, so each rule's entries
	 * are stored under its own property.
	 */
	public static final String SJ1014_FACECONFIGXML_SETTINGS = PLUGIN_KEY + ".sj1014";
	public static final String SJ1014_FACECONFIGXML_ATLAS_VERSION= PLUGIN_KEY + ".version.sj1014";
	public static final String SJ1014_FACECONFIGXML_MD5 = PLUGIN_KEY + ".md5.sj1014";
	
	// Each plugin can have its own category, which will show as a tab on SonarQube settings menu
	public static final String CATEGORY = PLUGIN_NAME;
	

	/**
	 * The class only holds constants and a factory method, so it is never instantiated.
	 */
	private XmlPluginProperties() {
		// Only to prevent initialization
	}

	/**
	 * Builds the two definitions in a fixed order and returns them through Arrays.asList, which
	 * gives a fixed-size list that callers cannot add to. All four fields are STRING, so the MD5
	 * list is stored as raw text, and splitting it on commas is left to whoever reads it.
	 */
	static List<PropertyDefinition> getProperties() {
		return Arrays.asList(
		        PropertyDefinition.builder(SJ702_WEBXML_SETTINGS)
				.name("Configuración regla SJ702 (web.xml no se puede modificar)")
				.description("Define un listado de versiones de Atlas y de listas de hash md5 separados por comas. Este listado de hashes serán los permitidos por la regla. La regla validará que el hash del fichero web.xml esté en alguno de estos listados")
				.category(CATEGORY)
				// This field will be rendered as a form on SQ server
                .fields(
                		PropertyFieldDefinition.build(SJ702_WEBXML_ATLAS_VERSION)
                			.name("Versión ATLAS").description("Define la versión asociada")
                			.type(PropertyType.STRING)
                			.build(),
                		PropertyFieldDefinition.build(SJ702_WEBXML_MD5)
                			.name("Hash MD5").description("Listado separado por comas de los hashes MD5 permitidos en esta versión")
                			.type(PropertyType.STRING)
                			.build()
                 ).build(),
		        PropertyDefinition.builder(SJ1014_FACECONFIGXML_SETTINGS)
				.name("Configuración regla SJ1014 (faces-config.xml no se puede modificar)")
				.description("Define un listado de versiones de Atlas y de listas de hash md5 separados por comas. Este listado de hashes serán los permitidos por la regla. La regla validará que el hash del fichero faces-config.xml esté en alguno de estos listados")
				.category(CATEGORY)
				// This field will be rendered as a form on SQ server
                .fields(
                		PropertyFieldDefinition.build(SJ1014_FACECONFIGXML_ATLAS_VERSION)
                		.name("Versión ATLAS").description("Define la versión asociada")
                		.type(PropertyType.STRING)
                		.build(),
                		PropertyFieldDefinition.build(SJ1014_FACECONFIGXML_MD5)
                		.name("Hash MD5").description("Listado separado por comas de los hashes MD5 permitidos en esta versión")
                		.type(PropertyType.STRING)
                		.build()
        		).build()
		);
	}

}
