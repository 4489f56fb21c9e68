/*
 * Reports web/src/main/resources/environment.properties files that set some, but not all, of the
 * three Documentum connection keys. scan walks each source directory recursively and keeps regular
 * files whose slash-normalised path matches the pattern. It reads each matching file line by line,
 * setting one flag per key, and raises a project issue when only part of the set is present. The
 * flags are static and reset before each file, so files are processed one at a time.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

public class SJ1049SIGDOCCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1049SIGDOCCheck.class);
    private static final String RULE_KEY = "SJ1049";
    
    /**
     * This pattern selects the only files that get checked. Backslashes are
     * turned into slashes first so it also matches Windows paths.
     */
    private static final String ENVIRONMENT_FILE_PATTERN = ".*(\\/web\\/src\\/main\\/resources\\/environment.properties)$";
    
    /**
     * The three texts include "=" and are found by substring anywhere in a line, so a commented
     * line such as "#documentum.clave=x" also counts as present.
     */
    private static final String texto1 = "documentum.docbase=";
    private static final String texto2 = "documentum.usuario=";
    private static final String texto3 = "documentum.clave=";
    
    private static boolean contiene1 = false;
    private static boolean contiene2 = false;
    private static boolean contiene3 = false;
    

    
    public static void scan(SensorContext context) {

        ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", RULE_KEY));
        if (activeRule == null) {
            return;
        }
       
        List<File> directories = FileSystemUtils.contextSources(context);
        
        for(File directory : directories) {
            
            try {
                
                // Files.walk visits the directory and all its subdirectories. An IOException
                // during the walk drops this source directory without any issue.
                List<Path> files = Files.walk(Paths.get(directory.toURI()))
                        .filter(file -> Files.isRegularFile(file))
                        .collect(Collectors.toList());
                
                for(Path path: files) {
                    
                    String ruta = path.toAbsolutePath().toString();
                    // Converting Windows separators lets the slash-based pattern match on every
                    // platform.
                    ruta = ruta.replace("\\", "/");
                    
                    if(ruta.matches(ENVIRONMENT_FILE_PATTERN)) {
                        
                        // Reset for each file so flags from a previously matched file do not leak
                        // into this one.
                        contiene1 = false;
                        contiene2 = false;
                        contiene3 = false;
                        
                        Scanner entrada = null;
                        
                        try {
                            
                            File f = new File(ruta);
                            entrada = new Scanner(f);
                            
                            // hasNext looks for a token, so trailing lines holding only whitespace
                            // are not read; such lines cannot contain the texts anyway.
                            while(entrada.hasNext()) {
                                
                                String linea = entrada.nextLine();
                                
                                if(linea.contains(texto1)) {

                                    contiene1 = true;

                                }
                                
                                if(linea.contains(texto2)) {

                                    contiene2 = true;

                                }
                                
                                
                                if(linea.contains(texto3)) {

                                    contiene3 = true;

                                }
                                
                            }
                            
                        } catch (FileNotFoundException err1) {
                            
                        } catch (NullPointerException err2) {
                            
                        } catch (Exception err3) {
                            
                        } finally {
                            
                            // Read errors are swallowed above, so the decision below uses whatever
                            // flags were set before the failure.
                            if(entrada != null) {
                                
                                entrada.close();
                                
                            }
                            
                        }
                        
                        // Fires only on a partial configuration. docbase and usuario without clave
                        // give an issue; all three, or none at all, give no issue, so modules
                        // without Documentum pass.
                        if((!contiene1 || !contiene2 || !contiene3) && (contiene1 || contiene2 || contiene3)) {
                            LOGGER.debug("{}: " + "(REPORT ISSUE) El texto '"+texto1+"' no se ha encontrado en el archivo '"+path.toString()+"', no hace correctamente la integración con Documentum." , RULE_KEY);
                            FileSystemSensor.createIssueOnProject(context, RULE_KEY, RULE_KEY + ": El texto '"+texto1+"' no se ha encontrado en el archivo '"+path.toString()+"', no hace correctamente la integración con Documentum.");
                        }
                        
                    }
                    
                }
                
            } catch(IOException err) {
                
            }
            
        }

    }

}
