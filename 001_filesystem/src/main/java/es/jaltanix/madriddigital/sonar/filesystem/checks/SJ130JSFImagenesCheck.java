/*
 * Reports every image-like file outside the img folder as an SJ130 issue. scan queries the Sonar
 * file system once per entry in IMAGE_FILE_EXTENSION_LIST. For each match it checks the URI path
 * for src/main/webapp/img or test/resources and raises one issue per file that contains neither.
 */
package es.jaltanix.madriddigital.sonar.filesystem.checks;

import es.jaltanix.madriddigital.sonar.filesystem.FileSystemSensor;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.FileSystem;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.rule.RuleKey;

/**
 * <code>SJ130</code> Las imágenes deben estar en "<symbol>/src/main/webapp/img/</symbol>"
 */
public class SJ130JSFImagenesCheck {

    private static final Logger LOGGER = LoggerFactory.getLogger(SJ130JSFImagenesCheck.class);

    /**
     * Includes document formats such as pdf, eps and psd, so those files are held to the image
     * folder too; each entry costs a separate inputFiles query.
     */
    private static final List<String> IMAGE_FILE_EXTENSION_LIST = Arrays.asList("jpg", "jpeg", "gif", "png", "tiff", "raw", "bmp", "psd", "pdf", "eps", "pic", "ico");
    
    private static final String IMAGE_DIR = "src/main/webapp/img";

    public static void scan(SensorContext context) {

        String ruleKey = "SJ130";
        
        ActiveRule activeRule = context.activeRules().find(RuleKey.of("madriddigital-fs", ruleKey));
        if (activeRule == null) {
            // La regla no esta activada
            return;
        }

        final FileSystem fs = context.fileSystem();
        for (String imageFileExtension : IMAGE_FILE_EXTENSION_LIST) {
            LOGGER.debug(ruleKey + ": scanning {} images...", imageFileExtension);
            // and() wrapping a single predicate selects the same files as hasExtension alone.
            Iterable<InputFile> imageFiles = fs.inputFiles(
                    fs.predicates().and(
                    		fs.predicates().hasExtension(imageFileExtension)));

            if (imageFiles != null) {
                for (final InputFile imageFile : imageFiles) {
                    LOGGER.debug(ruleKey + ": scanning {} image file: {}", imageFileExtension, imageFile.filename());
                    // Las imagenes de test quedan excluidas
                	if (!imageFile.uri().getPath().contains(IMAGE_DIR) && !imageFile.uri().getPath().contains("test/resources")){
                    	LOGGER.debug(ruleKey + ": file in wrong folder!");
                    	FileSystemSensor.createIssueOnFile(context, imageFile, ruleKey, "SJ130: La imagen no se encuentra en la ubicación correcta");
                	}
                }
            }
        }
    }
}
