/*
 * Declares this plugin's settings for two rules as SonarQube property definitions. Each definition
 * has two string fields, so an administrator can enter several rows per rule. All keys are built
 * by appending suffixes to PLUGIN_KEY, and both definitions share one category. getProperties is
 * package-private, so only classes in this package can call it.
 */
package es.jaltanix.madriddigital.sonar.filesystem;

import java.util.Arrays;
import java.util.List;

import org.sonar.api.PropertyType;
import org.sonar.api.config.PropertyDefinition;
import org.sonar.api.config.PropertyFieldDefinition;

/**
 * Propiedades del plugin para el FileSystem Sensor
 * Para recibir la configuración de una regla del FileSystem Sensor se debe definir una struct.
 */
public class FileSystemPluginProperties {

    /**
     * Prefix for every settings key below; changing it renames all of them, and values already
     * stored under the old keys would no longer be found by these keys.
     */
    public static final String PLUGIN_KEY = "madriddigital-filesystem-custom-rules";
    public static final String PLUGIN_NAME = "Madrid Digital Filesystem Custom Rules";

    // Valores clave para las propiedades de las reglas:
    public static final String SJ131_ATLASCSS_SETTINGS = PLUGIN_KEY + ".sj131";
    /**
     * Field keys inside the SJ131 rows: each row pairs an Atlas version string with a
     * comma-separated list of MD5 hashes allowed for that version.
     */
    public static final String SJ131_ATLASCSS_ATLAS_VERSION = PLUGIN_KEY + ".version.sj131";
    public static final String SJ131_ATLASCSS_MD5 = PLUGIN_KEY + ".md5.sj131";

    /**
     * Key of the JAPI0015 definition, whose rows pair a variable name from application.properties
     * with a semicolon-separated list of states and values.
     */
    public static final String JAPI0015_ATLASCSS_SETTINGS = PLUGIN_KEY + ".japi0015";
    public static final String JAPI0015_ATLASCSS_VARIABLE = PLUGIN_KEY + ".version.japi0015";
    public static final String JAPI0015_ATLASCSS_ESTADOS = PLUGIN_KEY + ".japi0015";

    /**
     * Category under which both definitions are grouped in the settings screens.
     */
    public static final String CATEGORY = "Madrid Digital Filesystem Custom Rules";

    private FileSystemPluginProperties() {
        // Esta clase es solo una bolsa de propiedades...
    }

    /**
     * Builds new definitions on each call and returns them through Arrays.asList, so the list has
     * a fixed size and entries cannot be added or removed.
     */
    static List<PropertyDefinition> getProperties() {
        return Arrays.asList(
                // regla SJ131_ATLASCSS
                PropertyDefinition.builder(SJ131_ATLASCSS_SETTINGS)
                        .name("Configuración regla SJ131 (atlas.css no se puede modificar)")
                        .description("Define un listado de versiones de Atlas y de listas de hash md5 separados por comas. " +
                                "Este listado de hashes serán los permitidos por la regla. " +
                                "La regla validará que el hash del fichero atlas.css esté en alguno de estos listados")
                        .category(CATEGORY)
                        // -- fields
                        .fields(
                                PropertyFieldDefinition.build(SJ131_ATLASCSS_ATLAS_VERSION)
                                        .name("Versión ATLAS")
                                        .description("Define la versión asociada")
                                        .type(PropertyType.STRING)
                                        .build(),
                                PropertyFieldDefinition.build(SJ131_ATLASCSS_MD5)
                                        .name("Hash MD5")
                                        .description("Listado separado por comas de los hashes MD5 permitidos en esta versión")
                                        .type(PropertyType.STRING)
                                        .build()
                        ).build(),

                // regla JAPI0015_ATLASCSS
                PropertyDefinition.builder(JAPI0015_ATLASCSS_SETTINGS)
                        .name("Configuracion regla JAPI0015")
                        .description("Define un listado de variables y otro listado de estados segun el application.properties, " +
                                "otros entornos y produccion con sus valores separados por punto y coma. " +
                                "Este listado sera comprobado por la regla para verificar si en cada fichero " +
                                "properties se encuentran los valores indicados.")
                        .category(CATEGORY)
                        // -- fields
                        .fields(
                                PropertyFieldDefinition.build(JAPI0015_ATLASCSS_VARIABLE)
                                        .name("Variable")
                                        .description("Define la variable dentro del application.properties")
                                        .type(PropertyType.STRING)
                                        .build(),
                                PropertyFieldDefinition.build(JAPI0015_ATLASCSS_ESTADOS)
                                        .name("Estados")
                                        .description("Listado separado por punto y coma de los estados de la variables segun " +
                                                "los application properties y el valor de la variable.")
                                        .type(PropertyType.STRING)
                                        .build()
                        ).build()
        );
    }
}
