/*
 * Flags regular files inside "plantillas" folders of the project's source directories whose names
 * do not end in the RTF extension. For each directory from FileSystemUtils.contextSources,
 * FileSystemUtils.findDirSJ returns the folder paths it found. Each file in those folders that
 * fails the name test yields a project-level issue naming it.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;
import es.jaltanix.madriddigital.sonar.filesystem.FileSystemUtils;

import java.io.File;
import java.nio.file.FileSystems;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

public class SJ1007SolCompositorCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ1007SolCompositorCheck.class);
    
    /**
     * Matched against the bare file name: "informe.rtf" passes, "informe.docx" is reported.
     */
    private static final String PLANTILLAS_RTF = "^.*.rtf$";
    private static final String plantillasFolder = "plantillas";


    public static void scan(SensorContext context) {

        ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", "SJ1007"));
        if (activeRule == null) {
            return;
        }    	

        ArrayList<File> BaseDirectory = FileSystemUtils.contextSources(context);
        for (File source : BaseDirectory) {
        	
            // Only used for the debug trace below; the search itself starts from source.
            String absolutePath = FileSystems.getDefault().getPath(source.toString()).normalize().toAbsolutePath().toString();	
            LOGGER.debug("SJ1007: absolutePath:    {}",absolutePath);
            
            //Get Plantillas folder
            
            String[] plantillasFolderFound = FileSystemUtils.findDirSJ(source, plantillasFolder);          
            // findDirSJ can return null when nothing is found, and that source directory is then
            // skipped.
            if(plantillasFolderFound != null){
            	for (int i=0; i < plantillasFolderFound.length; i++) {
                	LOGGER.debug("SJ1007: Carpeta plantillas encontrada:    {}",plantillasFolderFound[i]);
                    File dir = new File(plantillasFolderFound[i]);
                    // listFiles returns null when the path is not a readable directory, so that
                    // entry is skipped instead of failing the scan.
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                        	// Subdirectories are ignored even when their names lack the extension,
                        	// and their contents are not searched.
                        	if (!f.getName().matches(PLANTILLAS_RTF) && f.isFile()) {
                        		LOGGER.debug("SJ1007: No es una plantilla RTF:  {}", f.getName());
                        		FileSystemSensor.createIssueOnProject(context, "SJ1007", "SJ1007: El fichero "+f.getName()+" no es una plantilla rtf");
                        	}
                        }
                    }
            	}

            }
            
        }
    }

}
