package es.jaltanix.madriddigital.sonar.java.checks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.plugins.java.api.JavaFileScanner;
import org.sonar.plugins.java.api.JavaFileScannerContext;
import org.sonar.plugins.java.api.tree.AnnotationTree;
import org.sonar.plugins.java.api.tree.BaseTreeVisitor;

/**
 * [SJ1043] JAVA VISTO BUENO: Api Rest Autenticacion. El uso de la api REST de MiMadrid debe ser revisado por el equipo de entornos xnoc-
 */

public class SJ1043RestAutenticacionDametokenCheck extends BaseTreeVisitor implements JavaFileScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1043RestAutenticacionDametokenCheck.class);

    protected static final String RULE_KEY = "SJ1043";

    protected JavaFileScannerContext context;
    private boolean infoActiveRule = false;
    /**
     * This is static, so every instance of the check shares the last lookup result; it is reset to
     * false before each lookup.
     */
    private static boolean existRestRegister = false;

    @Override
    public void scanFile(JavaFileScannerContext context) {
        /*
            Visitamos el arbol sintactico del codigo en java indicado.
            La primera vez se comprueba si el fichero RestApplication.java registra la autenticacion por token.
                 */
        try {
            // The RestApplication.java lookup runs only on the first file this instance scans, and
            // its result is reused for every later file.
            if (!infoActiveRule) {
                LOGGER.debug(RULE_KEY + ": --------> ### Active Rule & Scanning code... ###");
                infoActiveRule = true;

                // busca el fichero RestApplication.java dentro de un directorio "application"
                File fil = new File(context.getInputFile().uri().getPath());
                System.out.println("######################> Estamos aqui:" + fil.getPath());

                File restFile = findDirRecursive(fil, "application");

                // comprobacion registro api
                existRestRegister = false;
                // When no "application" directory is found, the flag stays false, so every token
                // annotation is reported.
                if (restFile != null) {
                    if (findLine(restFile) != -1)
                        existRestRegister = true;
                    else
                        existRestRegister = false;
                }
            }

            // Inicializa el contexto
            this.context = context;

            // Any exception from the lookup or the scan is logged at debug level and swallowed, so
            // that file gets no issues.
            scan(context.getTree());
        } catch (Exception e) {
            LOGGER.debug(RULE_KEY + ": **** Excepcion captura (L184): " + e.toString());
        }
    }

    @Override
    public void visitAnnotation(AnnotationTree annotationTree) {
        /*
        Busca el uso de tokens en el fichero iterado, si encuentra la anotación de tokens (AtlasTokenValido o AtlasTokenAutologinValido)
        y no se ha encontrado el registro en el fichero RestApplication.java, se lanza un reportIssue
         */
        if (annotationTree != null) {
            String annotationLastToken = annotationTree.annotationType().lastToken().text();

            // The match is on the annotation's simple name only, so any package's AtlasTokenValido
            // or AtlasTokenAutologinValido counts.
            if (((annotationLastToken.equals("AtlasTokenValido")) || (annotationLastToken.equals("AtlasTokenAutologinValido"))) && !existRestRegister) {
                //-- Se debe lanzar un report
                LOGGER.debug(RULE_KEY + ": (REPORT ISSUE) Se hace uso de tokens, sin registrar la clase correspondiente en el fichero de 'RestApplication.java'.");
                context.reportIssue(this, annotationTree, RULE_KEY + ": Se hace uso de tokens, sin registrar la clase correspondiente en el fichero de 'RestApplication.java'.");
            }
        }
        super.visitAnnotation(annotationTree);
    }

    /**
     * Metodo que devuelve la linea del fichero en la que se registra AtlasTokenAuthenticationFeatures, o -1 si no se encuentra
     */
    public int findLine(File restFile) {
        //Open the file
        int lineOf = 1;
        // The reader uses the platform default charset; only the literal register(...) text is
        // searched, and commented-out lines also match.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(restFile)))) {
            String line = reader.readLine();
            while (line != null) {
                // The line number is 1-based: a match on the third line returns 3.
                if (line.contains("register(AtlasTokenAuthenticationFeatures.class)"))
                    return lineOf;
                line = reader.readLine();
                lineOf++;
            }
        } catch (IOException e) {
            // A read failure is logged and treated as "not registered" by returning -1.
            LOGGER.error("FileSystemUtils.findLine: error en fichero " + restFile.getName(), e);
        }
        return -1;
    }

    /**
     * Metodo que busca el directorio indicado subiendo por los directorios padre del fichero que se esta recorriendo
     */
    public File findDirRecursive(File root, String name) {
        File restFile = root;
        String parentFile = restFile.getParent();
        // Each ancestor directory's whole subtree is walked, nearest first, so the first ancestor
        // that contains an "application" directory anywhere below it wins.
        while (parentFile != null) {
            File toSearch = new File(parentFile);
            String[] findFile = findDirSJ(toSearch, name);
            // With several matches only the first is used; the split array elements after the
            // first keep a leading space from the list's ", " separator.
            if (findFile != null)
                return new File(findFile[0] + "/RestApplication.java");
            else {
                parentFile = (new File(parentFile)).getParent();
            }
        }
        return null;


    }


    /**
     * Metodo que busca los directorios con el nombre indicado bajo el directorio dado
     */
    public String[] findDirSJ(File root, String name) {
        // The walk follows no symbolic links and is fully collected before filtering ends; a large
        // tree high in the path makes each step costly.
        try (final Stream<Path> walk = Files.walk(Paths.get(root.getAbsolutePath()))) {
            System.out.println(root.getPath());
            List<Path> res = walk
                    .filter(Files::isDirectory)
                    .filter(f -> f.getFileName().toString().equals(name))
                    .collect(Collectors.toList());

            // The paths are joined through List.toString, so a path that itself contains '[', ']'
            // or ',' is split wrongly.
            if (!res.isEmpty())
                return res.toString().replace("[", "").replace("]", "").split(",");
            else
                return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
