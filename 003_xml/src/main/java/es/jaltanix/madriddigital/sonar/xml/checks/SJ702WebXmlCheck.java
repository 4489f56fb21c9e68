package es.jaltanix.madriddigital.sonar.xml.checks;

import es.jaltanix.madriddigital.sonar.xml.XmlPluginProperties;
import es.jaltanix.madriddigital.sonar.xml.XmlRule;
import es.jaltanix.madriddigital.sonar.xml.XmlSensor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;
import org.w3c.dom.Document;

/**
 * <b>SJ702: web.xml file is not allowed to change</b>
 * <p>
 * 
 */
public class SJ702WebXmlCheck extends XmlRule {

    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SJ702WebXmlCheck.class);

    /**
     * SensorContext.
     */
    private SensorContext context;

    /**
     * Checks some things of the web.xml files.
     * <ul>
     *  <li>Filename must be "web.xml"</li>
     *  <li>File checksum MD5 must match a checksum setup by Sonar admin.</li>
     * </ul>
     * 
     * The allowed MD5 values are collected from every "hash" entry in the plugin settings,
     * each one holding a comma separated <b>md5</b> list.
     * 
     * @param context Sonar context to access the values of the conf and => the project / files to inspect
     * @param inputFile File to scan in the analisys
     * @param document Document with the XML structure to analyze
     * 
     */
    @Override
    public void scanFile(SensorContext context, InputFile inputFile, Document document) {
        
        // Kept so getMd5ForAtlasVersion and getAtlasVersion can read settings and the file system;
        // it must be set before either is called.
        this.context = context;

        if ("web.xml".equals(inputFile.filename())) {
            LOGGER.debug("SJ702: web.xml found in {}", inputFile.file().getPath());
            
            try {
                
                // remove the first <description>...</description> line before computing the checksum
                String content = removeDescriptionLine(inputFile.inputStream());
                
                // The hash is taken over the filtered text, not the raw file bytes, so allowed
                // values must be computed the same way: the first description line and matching
                // JSF comment lines removed, and the remaining lines joined with "\n".
                String md5 = getMd5FromString(content);
                
                List<String> md5List = getMd5ForAtlasVersion();
                LOGGER.debug("SJ702: LISTA DE MD5 En la Propiedad :");
                if(null!=md5List){
                    for (String md5l : md5List ){
                        LOGGER.debug("SJ702: "+md5l);
                    }
                }else{
                   LOGGER.debug("SJ702: LISTA VACIA !!!!!!!!!!!!!!!"); 
                   XmlSensor.createIssueOnFile(context, inputFile, "SJ702",
                    "SJ702: La lista de MD5 para web.xml está vacia, El administrador de sonar debe introducri valores en la propiedad de esta regla. ");
                }
                LOGGER.debug("SJ702: component: {}", inputFile.key() );
                
                // Both sides are upper case here: getMd5FromString upper-cases its result and the
                // settings values are upper-cased when collected.
                if (md5List.contains(md5.toUpperCase())) {
                   LOGGER.debug("SJ702: MD5 verification OK. web.xml was not modified");
                } else {
                    LOGGER.debug("SJ702: MD5 verification failed! web.xml was modified!");
                    
                    // One issue per scanned web.xml whose hash is not in the allowed list.
                    XmlSensor.createIssueOnFile(context, inputFile, "SJ702",
                        "SJ702: El fichero web.xml no se puede modificar, MD5 Erroneo: "+md5);
                }

            } catch (IOException e) {
                // A read failure is only logged; no issue is raised for that file.
                LOGGER.error("SJ702: unable to process file web.xml: ", e);
            }
        }

    }

    /**
     * Removes the first "<description>....</description>" line and any commented-out
     * JSF "<param-value>" line from web.xml input.
     * 
     * @param in Original web.xml input
     * 
     * @return web.xml input without those lines, null on read error
     * 
     */
    protected String removeDescriptionLine(InputStream in) {
           StringBuilder sb = new StringBuilder();
           try {
               // The input is decoded as UTF-8, matching the UTF-8 encoding used when hashing.
               final BufferedReader br = new BufferedReader(new InputStreamReader(in,"UTF-8"));
               final String regex = "^.*<description>.*<\\/description>.*$";
               final String regex2 = "^.*<param-value>org.*jsf<\\/param-value> <\\/context-param> -->.*$";
               String line;
               // The separator is always "\n", whatever the running platform, so the same file
               // gives the same hash on every system.
               String lineSep="\n";
               Boolean firstLine = true;
               Boolean found = false;
               String lastLine=null;
               while((line = br.readLine())!= null){
                   
                   // Only the first line matching the description pattern is skipped; later
                   // description lines are kept and hashed.
                   if(line.matches(regex) && !found){
                        found = true;
                    }else{
                       // Lines matching this pattern are dropped every time they appear, not just
                       // the first one.
                       if(!(line.matches(regex2))){
                            // Puts a separator between lines but none after the last, because
                            // readLine strips line endings.
                            if (!firstLine ){
                                sb.append(lineSep);
                            }
                            sb.append(line);
                            firstLine = false;
                       }
                    }
                lastLine=line;
               }
               // Puts back one trailing separator when the final line read is empty. Example:
               // input "a\n\n" reads "a" and "", giving "a" + sep, then one more sep.
               if ("".equals(lastLine)){
                   sb.append(lineSep);
               }
               // Closes the stream passed in, so the caller must not read from it again.
               in.close();
           } catch (IOException e) {
               LOGGER.error("SJ702: unable to process file web.xml: ", e);
               return null;
           }
       return sb.toString();  
    }
    
    /**
     * Apply md5 checksum to an input string.
     * 
     * @param plainText Input String to apply md5 checksum algorithm value
     * 
     * @return String with md5 value if success, null if error.
     */
    protected String getMd5FromString(String plainText) {

        try (InputStream is = new ByteArrayInputStream(plainText.getBytes(StandardCharsets.UTF_8))) {

            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read = 0;

            String output = "";

            while ((read = is.read(buffer)) > 0) {
                md.update(buffer, 0, read);
            }
            byte[] md5sum = md.digest();
            // Signum 1 keeps the digest positive, so toString(16) never gives a leading minus
            // sign.
            BigInteger bigInt = new BigInteger(1, md5sum);
            output = bigInt.toString(16);
            // toString(16) drops leading zeros. A digest starting with byte 0x0a gives 31 digits,
            // so one "0" is added to reach 32.
            while (output.length() < 32) {
                output = "0" + output;
            }
            LOGGER.debug("SJ702: web.xml MD52: {}", output);
            return output.toUpperCase();

        } catch (IOException | NoSuchAlgorithmException e) {
            LOGGER.error("SJ702: unable to process file for MD5: ", e);
            return null;
        }

    }

    /**
     * Apply md5 checksum to a file.
     * @param f Input File to apply md5 checksum algorithm value
     * 
     * @return String with md5 value if success, null if error.
     */
    
    protected String getMd5(File f) {
        try (InputStream is = new FileInputStream(f)) {
            
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read = 0;
            
            String output = "";
            
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Same positive conversion and zero padding as in getMd5FromString.
            BigInteger bigInt = new BigInteger(1, md5sum);
            output = bigInt.toString(16);
            while (output.length() < 32) {
                output = "0" + output;
            }
            LOGGER.debug("SJ702: web.xml MD5: {}", output);
            return output.toUpperCase();

        } catch (IOException | NoSuchAlgorithmException e) {
            LOGGER.error("SJ702: unable to process file for MD5", e);
            return null;
        }
    }

    /**
     * Seek in pom.xml of the current compiled project for <b>groupId</b> "atlasfrm".<br>
     * If found, return the <b>version</b> of the parent, the version of atlasfrm-parent used in the current project.
     * 
     * @return String with version of atlas framework used on the current project, empty String if no version found.
     * 
     */
    private String getAtlasVersion() {
        
        String version = "";
        
        File baseDir = context.fileSystem().baseDir();
        LOGGER.debug("SJ702: retrieving atlas framework version from base dir: {}", baseDir.getPath());
        try {
            MavenXpp3Reader reader = new MavenXpp3Reader();
            // pom.xml is resolved against the process working directory, not baseDir. If it is
            // absent, the empty version is returned.
            if(new File("pom.xml").exists()) {
            Model model = reader.read(new FileReader("pom.xml"));
                // Only the parent's groupId is compared, and it must match exactly.
                if ("atlasfrm".equals(model.getParent().getGroupId())) {
                    version = model.getParent().getVersion();
                    LOGGER.debug("SJ702: atlas framework version: {}", version);
                } else {
                    
                    LOGGER.debug("SJ702: no atlas framework found!");
                }
             }

        } catch (IOException | XmlPullParserException e) {
            LOGGER.error("SJ702: error reading pom.xml to get Atlas version: ", e);
        }
        
        return version;
    }

    /**
     * Gets the allowed Md5 checksums.<br>
     * Iterates the Plugin conf settings (in project / sonar conf) for each "hash" element
     * and collects the comma separated MD5 values of every entry, whatever its version.
     * 
     * @return List with the allowed MD5 values, upper case.
     * 
     */
    private List<String> getMd5ForAtlasVersion() {

        LOGGER.debug("SJ702: hash settings:");
        List<String> md5 = new ArrayList<>();
        // Each id names a group of settings under this key prefix; the allowed list is the union
        // of all groups.
        for (String id : context.config().getStringArray(XmlPluginProperties.SJ702_WEBXML_SETTINGS)) {

            LOGGER.debug("SJ702: {}", id);
            // The version is only logged. It does not filter which hashes are accepted.
            String atlasVersion = context.config().get(XmlPluginProperties.SJ702_WEBXML_SETTINGS + "." + id + "." + XmlPluginProperties.SJ702_WEBXML_ATLAS_VERSION).orElse("");
            String md5List = context.config().get(XmlPluginProperties.SJ702_WEBXML_SETTINGS + "." + id + "." + XmlPluginProperties.SJ702_WEBXML_MD5).orElse("");

            LOGGER.debug("SJ702: allowed atlas version: {}", atlasVersion);
            LOGGER.debug("SJ702: allowed md5 list:      {}", md5List);

            // StringTokenizer skips empty tokens. For example, "ab, ,cd" gives "ab", "" after
            // trim, and "cd", while "ab,,cd" gives only two tokens.
            StringTokenizer md5ParamTokenizer = new StringTokenizer(md5List, ",");

            while (md5ParamTokenizer.hasMoreTokens()) {
                md5.add(md5ParamTokenizer.nextToken().trim().toUpperCase());
            }
        }

        // Returns an empty list, not null, when no groups are configured.
        return md5;

    }

}
