/*
 * Flags .properties files under src/main/resources/conf whose keys contain any word from a list of
 * sensitive terms, with a short whitelist of exact key names. scan resets the two static result
 * fields and loads the file. It then tests each upper-cased key against every forbidden literal
 * and, if any hit survives the exception check, raises one file issue listing the matched
 * literals. Because results live in static fields, one scan must finish before the next begins.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

public class SJ1033CONFSEGCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1033CONFSEGCheck.class);
    private static final String RULE_KEY = "SJ1033";

    private static final String MENSAJE_ERROR = "El archivos properties no debe contener información que suponga un riesgo para la seguridad (LOPD).";
    private static final String CONF_FILES = ".properties";

    private static boolean contieneInfoSensible = false;

    /**
     * Collects the forbidden literal that matched, not the key. One key can add several entries,
     * and a literal appears once for each key that contains it.
     */
    private static List<String> propiedadesInfoSensible;
    private static final String FOLDER_PATH = "src/main/resources/conf";

    /**
     * Compared for equality with the whole upper-cased key, so "accesoUsuarioPassword" is excused
     * but "app.accesoUsuarioPassword" is not.
     */
    private static final List<String> EXCEPTIONS_LITERALS = new ArrayList<>(6);
    static {
        EXCEPTIONS_LITERALS.add("VALIDARENDIRACTIVO");
        EXCEPTIONS_LITERALS.add("ACCESOTOKENSSO");
        EXCEPTIONS_LITERALS.add("ACCESOSSOAPP");
        EXCEPTIONS_LITERALS.add("ACCESOUSUARIOPASSWORD");
        EXCEPTIONS_LITERALS.add("MECANISMOBROKERACTIVO");
        EXCEPTIONS_LITERALS.add("MECANISMOSOLOREST");
    }

    /**
     * Matched as substrings of the upper-cased key: "db.password" hits "PASS", and "correo.mail"
     * hits both "CORREO" and "MAIL".
     */
    private static final List<String> FORBIDDEN_LITERALS = new ArrayList<>(18);

    static {
        FORBIDDEN_LITERALS.add("DNI");
        FORBIDDEN_LITERALS.add("NIF");
        FORBIDDEN_LITERALS.add("INTERESA");
        FORBIDDEN_LITERALS.add("SEXO");
        FORBIDDEN_LITERALS.add("APEL");
        FORBIDDEN_LITERALS.add("MINUS");
        FORBIDDEN_LITERALS.add("CORREO");
        FORBIDDEN_LITERALS.add("MAIL");
        FORBIDDEN_LITERALS.add("PASS");
        FORBIDDEN_LITERALS.add("CLAVE");
        FORBIDDEN_LITERALS.add("SINDICATO");
        FORBIDDEN_LITERALS.add("CREENCIA");
        FORBIDDEN_LITERALS.add("RELIGI");
        FORBIDDEN_LITERALS.add("IDENTIDAD");
        FORBIDDEN_LITERALS.add("CUENTA BANCARIA");
        FORBIDDEN_LITERALS.add("IBAN");
        FORBIDDEN_LITERALS.add("CCC");
    }

    public static void scan(SensorContext context, InputFile inputFile) {

        ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", RULE_KEY));
        if (activeRule == null) {
            return;
        }

        // Reset here because the fields are static and would otherwise carry results over from the
        // previously scanned file.
        contieneInfoSensible = false;
        propiedadesInfoSensible = new ArrayList<String>();

        // get the filename
        final String filename = inputFile.filename();
        final String relativePath = StringUtils.remove(inputFile.uri().getPath(), context.fileSystem().baseDir().getPath());

        // search only in properties files in conf folder
        if (filename.endsWith(CONF_FILES) && (relativePath.contains(FOLDER_PATH))) {

            try {
                // load properties file
                Properties props = new Properties();
                // If load throws, the key loop never runs, so an unreadable file yields no issue.
                props.load(inputFile.inputStream());

                boolean esExcepcion = false;
                for (String key : props.stringPropertyNames()) {

                    // Cleared per key. Once set, it stays set for the remaining literals of that
                    // key, which is consistent because the exception test does not depend on the
                    // literal.
                    esExcepcion = false;

                    for (String propF : FORBIDDEN_LITERALS) {

                        if (key.toUpperCase().contains(propF)) {

                        	for (String propE : EXCEPTIONS_LITERALS) {

                            	if (key.toUpperCase().equals(propE)) {

                            		esExcepcion = true;
                            		break;

                            	}

                            }

                            if (!esExcepcion) {

                            	contieneInfoSensible = true;
                                propiedadesInfoSensible.add(propF);

                            }

                        }

                    }

                }

            } catch (IOException exc) {
                // not able to process file
            }

            if (contieneInfoSensible) {
                LOGGER.debug("{}: " + "(REPORT ISSUE) " + MENSAJE_ERROR+" Las propiedades son: "+propiedadesInfoSensible, RULE_KEY);
                // One issue per file, with no line number. The message embeds the list's toString,
                // for example "[PASS, MAIL]".
                FileSystemSensor.createIssueOnFile(context, inputFile, RULE_KEY, RULE_KEY + ": " + MENSAJE_ERROR+" Las propiedades son: "+propiedadesInfoSensible);
            }

        }

    }
}
