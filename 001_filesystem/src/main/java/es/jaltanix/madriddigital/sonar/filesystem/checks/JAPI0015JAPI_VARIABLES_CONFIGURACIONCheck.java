package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;
import org.sonar.check.Rule;

/**
 * Checks each application*.properties file under <source>/main/resources/conf against the
 * variables, states and values set in the rule's configuration.
 */
@Rule(key = "JAPI0015", name = "Variables de configuracion en los application.properties",
        description = "Comprueba cada fichero application*.properties de &lt;fuentes&gt;/main/resources/conf frente al listado "
                + "de variables, estados y valores configurado en la regla: una variable obligatoria debe encontrarse con su valor, "
                + "una variable que no tiene que estar no debe aparecer y una variable que puede no aparecer, si aparece, debe "
                + "tener su valor.")
public class JAPI0015JAPI_VARIABLES_CONFIGURACIONCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(JAPI0015JAPI_VARIABLES_CONFIGURACIONCheck.class);

    /**
     * These lists are static and are emptied at the start of each scan, so a second scan in the
     * same process (another module) does not add the configuration again; variables and the state
     * and value lists must stay index aligned.
     */
    private static List<String> datos = new ArrayList<>();
    private static List<String> variables = new ArrayList<>();
    private static List<String> estadosApp = new ArrayList<>();
    private static List<String> estadosOtros = new ArrayList<>();
    private static List<String> estadosProd = new ArrayList<>();
    private static List<String> valores = new ArrayList<>();
    private static List<String> variablesEncontradas = new ArrayList<>();
    /**
     * Alternation flag for ordenarDatos; reset at the start of each scan.
     */
    private static boolean isVariable = true;

    /**
     * Checks the configured variables against the application properties files.
     */
    public static void scan(SensorContext context) {
        try {
            ActiveRule activeRule = context.activeRules()
                    .find(RuleKey.of("madriddigital-fs", "JAPI0015"));
            List<String> rutasResources = new ArrayList<>();
            if (activeRule == null) {
                return;
            }
            
            LOGGER.debug("JAPI0015: --------> ### Active Rule & Scanning code... ###");
            

            // Cada análisis empieza con los listados vacíos
            variables.clear();
            estadosApp.clear();
            estadosOtros.clear();
            estadosProd.clear();
            valores.clear();
            isVariable = true;

            // Obtenemos los datos que se escribieron al configurar la regla
            datos = getDatos(context);

            // Ordenamos los datos obtenidos
            ordenarDatos();

            rutasResources = getRutaResources(context);

            // Recorremos el listado de ficheros en busca de todos los
            // application properties
            for (String rutaResources : rutasResources) {

                // listFiles gives null when the conf directory is missing; that source directory
                // is skipped and the next one is checked.
                File[] files = new File(rutaResources + "/main/resources/conf").listFiles();
                if (files == null) {
                    continue;
                }

                for (File file : files) {
                    if (file.isFile() && file.getName().startsWith("application")
                            && file.getName().endsWith("properties")) {
                        // The duplicate tracking list is cleared per properties file, so repeated
                        // variables are warned about once per file.
                        variablesEncontradas.clear();
                        LOGGER.debug("JAPI0015: (DEBUGING) Comprobando fichero properties -> " + file.getName());

                        // Comprobamos si la configuración del fichero es correcta
                        if (file.getName().equals("application.properties")) {
                            // The file name picks the state column: application.properties uses
                            // the app states, application-produccion.properties the prod states,
                            // every other application*.properties the "otro" states.
                            comprobarFicheroProperties(file, context, "app");
                        } else if (file.getName().equals("application-produccion.properties")) {
                            comprobarFicheroProperties(file, context, "prod");
                        } else {
                            comprobarFicheroProperties(file, context, "otro");
                        }
                    }
                }
            }
        } catch (NullPointerException npe) {
            LOGGER.warn("JAPI0015: (DEBUGING) No se ha encontrado ningun fichero application.properties ");
        } catch (Exception e) {
            LOGGER.error("JAPI0015: Error al comprobar las variables de configuracion", e);
        }
    }

    /**
     * For each configured variable, reads the whole file once and reports an issue when the
     * variable's state for this file type is not met.
     */
    private static void comprobarFicheroProperties(File fichero, SensorContext context, String tipo) {

        String variableEsperada = "";
        String variableEncontrada = "";
        String estado = "";
        String valorEsperado = "";
        String valorEncontrado = "";
        String valorEncontradoError = "";
        boolean correcto = false;
        boolean coincidencia = false;

        // Para cada variable
        for (int i = 0; i < variables.size(); i++) {

            // Comprobamos si la variable esta repetida
            comprobarRepeticion(variables.get(i));

            variableEsperada = variables.get(i);
            valorEsperado = valores.get(i);
            coincidencia = false;

            // Obtenemos el estado correspondiente
            if (tipo.equals("app")) {
                estado = estadosApp.get(i);
            } else if (tipo.equals("prod")) {
                estado = estadosProd.get(i);
            } else {
                estado = estadosOtros.get(i);
            }

            // Definimos el estado inicial
            if (estado.equals("Obligatoria")) {
                // "Obligatoria" starts as failing until a matching line passes; the other states
                // start as passing and can only be failed by a matching line. An unknown state
                // keeps the previous variable's result.
                correcto = false;
            } else if (estado.equals("No tiene que estar")) {
                correcto = true;
            } else if (estado.equals("Puede no aparecer")) {
                correcto = true;
            } else if (estado.equals("Cualquier valor")) {
                correcto = true;
            }

            try (BufferedReader br = new BufferedReader(new FileReader(fichero))) {

                // Recorremos el fichero en busca de esa variable
                for (String line; (line = br.readLine()) != null;) {
                    // Si no es un comentario y no está vacio
                    if (!line.startsWith("#") && !line.isEmpty()) {

                        // Only the text before the first "=" is the key and the rest of the line
                        // is the value, so "url=a=b" yields the value "a=b". Keys and values are
                        // not trimmed, so "clave = 1" does not match "clave".
                        variableEncontrada = line.split("=")[0];

                        try {
                            valorEncontrado = line.split("=", 2)[1];
                        } catch (Exception errorSplit) {
                            // A line with no "=" or with nothing after it is read as an empty
                            // value.
                            valorEncontrado = "";
                        }

                        // Dependiendo del estado de la variable, tendremos que comprobar cosas diferentes
                        if (estado.equals("Obligatoria")) {

                            // Si coincide la variable leida con la esperada en el for principal
                            if (variableEncontrada.equals(variableEsperada)) {

                                coincidencia = true;
                                valorEncontradoError = valorEncontrado;

                                // Comprobamos si se trata de un número
                                if (valorEsperado.contains("<") || valorEsperado.contains(">")) {
                                    // Any expected value containing "<" or ">" is treated as a
                                    // numeric maximum: every non digit is stripped, e.g. "<=30"
                                    // becomes 30, and a found value of 25 passes while 31 fails.
                                    // The direction of the sign is not used.
                                    String valorNumerico = valorEsperado.replaceAll("[^0-9]", "").trim();

                                    int valorNumericoEsperado = Integer.parseInt(valorNumerico);
                                    // A non numeric found value throws NumberFormatException,
                                    // which the catch below swallows, leaving the result as it was
                                    // before that line.
                                    int valorNumericoEncontrado = Integer.parseInt(valorEncontrado);

                                    // Si el valor del fichero es menor o igual que el máximo
                                    if (valorNumericoEncontrado <= valorNumericoEsperado) {
                                        correcto = true;
                                    }

                                } else {

                                    // Comprobamos si el valor es correcto
                                    if (valorEncontrado.equals(valorEsperado)) {
                                        // With several matching lines, one passing line is enough
                                        // for a required variable; a later wrong value does not
                                        // undo it.
                                        correcto = true;
                                    }
                                }
                            }

                        } else if (estado.equals("No tiene que estar")) {

                            if (variableEncontrada.equals(variableEsperada)) {
                                // Si la encontramos, ponemos la ejecución a false
                                correcto = false;
                            }

                        } else if (estado.equals("Puede no aparecer")) {
                            // Si coincide la variable leida con la esperada en el for principal
                            if (variableEncontrada.equals(variableEsperada)) {

                                valorEncontradoError = valorEncontrado;

                                // Comprobamos si se trata de un número
                                if (valorEsperado.contains("<") || valorEsperado.contains(">")) {
                                    String valorNumerico = valorEsperado.replaceAll("[^0-9]", "").trim();

                                    int valorNumericoEsperado = Integer.parseInt(valorNumerico);
                                    int valorNumericoEncontrado = Integer.parseInt(valorEncontrado);

                                    // Si el valor del fichero es mayor que el máximo
                                    if (valorNumericoEncontrado > valorNumericoEsperado) {
                                        correcto = false;
                                    }

                                } else {

                                    // Comprobamos si el valor es correcto
                                    if (!valorEncontrado.equals(valorEsperado)) {
                                        correcto = false;
                                    }
                                }
                            }

                        } else if (estado.equals("Cualquier valor")) {
                            correcto = true;
                            // Any value is accepted, so reading stops at the first non comment
                            // line.
                            break;
                        }
                    }
                }

            } catch (Exception e) {}

            // Comprobamos si la ejecución es correcta o no
            if (!correcto) {
                // A required variable that never appears gets the missing message; a required
                // variable found with a wrong value falls through to the wrong value message with
                // the last value seen.
                if (!coincidencia && estado.equals("Obligatoria")) {
                    FileSystemSensor.createIssueOnProject(context, "JAPI0015", "JAPI0015: ERROR -> La variable \""
                            + variableEsperada + "\" es obligatoria, pero no se encuentra en el fichero \""
                            + fichero.getName() + "\".");
                    LOGGER.debug("JAPI0015: ERROR -> La variable \"" + variableEsperada
                            + "\" es obligatoria, pero no se encuentra en el fichero \"" + fichero.getName() + "\".");
                } else {
                    if (estado.equals("No tiene que estar")) {

                        FileSystemSensor.createIssueOnProject(context, "JAPI0015", "JAPI0015: ERROR -> La variable \""
                                + variableEsperada + "\" no debe aparecer en el fichero \"" + fichero.getName() + "\".");
                        LOGGER.debug("JAPI0015: ERROR -> La variable \"" + variableEsperada
                                + "\" no debe aparecer en el fichero \"" + fichero.getName() + "\".");
                    } else {
                        FileSystemSensor.createIssueOnProject(context, "JAPI0015", "JAPI0015: ERROR -> La variable \""
                                + variableEsperada + "\" tiene el valor \"" + valorEncontradoError
                                + "\", pero debe tener el valor \"" + valorEsperado + "\" en el fichero \""
                                + fichero.getName() + "\".");
                        LOGGER.debug("JAPI0015: ERROR -> La variable \"" + variableEsperada + "\" tiene el valor \""
                                + valorEncontradoError + "\", pero debe tener el valor \"" + valorEsperado
                                + "\" en el fichero \"" + fichero.getName() + "\".");
                    }
                }
            } else {
                LOGGER.debug("JAPI0015: CORRECTO -> La variable \"" + variableEsperada
                        + "\" cumple las condiciones en el fichero \"" + fichero.getName() + "\".");
            }

        }
    }

    /**
     * Splits the configuration pairs: even entries are variable names, odd entries hold
     * "app;otros;prod;valor", where an empty trailing value still counts as a field. Fewer than
     * four ";" fields throws ArrayIndexOutOfBoundsException, which scan logs.
     */
    private static void ordenarDatos() {

        // Ordenamos los datos según su tipo
        for (String value : datos) {
            if (isVariable) {
                variables.add(value);
                isVariable = false;
            } else {
                estadosApp.add(value.split(";", -1)[0]);
                estadosOtros.add(value.split(";", -1)[1]);
                estadosProd.add(value.split(";", -1)[2]);
                valores.add(value.split(";", -1)[3]);
                isVariable = true;
            }
        }

    }

    /**
     * Collects the source directories that contain an application.properties somewhere whose path
     * includes "resources".
     */
    private static List<String> getRutaResources(SensorContext context) {
        // Get paths of sources
        String ruta = "noEncontrado";
        ArrayList<File> baseDirectory = FileSystemUtils.contextSources(context);
        List<String> listadoRutas = new ArrayList<>();

        for (File sourceDir : baseDirectory) {
            // Get application files
            List<File> appFiles = FileSystemUtils.searchForFiles(sourceDir, "application.properties");

            // Keep every source dir holding an application.properties under resources
            for (File appFile : appFiles) {
                if (appFile.getPath().contains("resources")) {
                    ruta = sourceDir.getPath();
                    // Each source dir is added once, however many files it holds.
                    if (!listadoRutas.contains(ruta)) {
                        listadoRutas.add(ruta);
                    }
                }
            }
        }
        return listadoRutas;
    }

    private static List<String> getDatos(SensorContext context) {
        List<String> datos = new ArrayList<>();

        // Each configured row id yields two entries, name first and then states, which is the
        // order ordenarDatos relies on; a missing field becomes an empty string.
        for (String id : context.config().getStringArray("madriddigital-filesystem-custom-rules.japi0015")) {
            final String variable = context.config()
                    .get("madriddigital-filesystem-custom-rules.japi0015." + id + "."
                            + "madriddigital-filesystem-custom-rules.version.japi0015")
                    .orElse("");

            final String estados = context.config()
                    .get("madriddigital-filesystem-custom-rules.japi0015." + id + "."
                            + "madriddigital-filesystem-custom-rules.japi0015")
                    .orElse("");

            datos.add(variable);
            datos.add(estados);
        }

        return datos;
    }

    /**
     * Warns when a variable name was configured more than once and records it as seen for the
     * current file.
     */
    private static void comprobarRepeticion(String variable) {
        for (String encontrada : variablesEncontradas) {
            if (variable.equals(encontrada)) {
                LOGGER.warn("JAPI0015: ERROR -> La variable \"" + variable
                        + "\" ha sido introducida varias veces al configurar la regla en SonarQube.");
            }
        }
        variablesEncontradas.add(variable);
    }

}
