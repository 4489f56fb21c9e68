/*
 * Static helpers that find source roots, directories and files on disk, hash file contents and
 * read project metadata. contextSources turns sonar.sources into absolute roots. The findDir*
 * methods search trees for directories by name; they differ in depth limit, return type, and
 * whether they return null or an empty list when nothing matches. searchForFiles collects files by
 * name through the private recursive FileSearch. Failures are logged or printed and turned into
 * null, empty or default results instead of being thrown.
 */
package es.jaltanix.madriddigital.sonar.filesystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;

public class FileSystemUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileSystemUtils.class);


    private FileSystemUtils() {
    }

    /**
     * Each sonar.sources entry is resolved against the base directory: with base /proj, "src/main"
     * gives /proj/src/main, and an absolute entry stays as given. With no entries, the base
     * directory is the only root, so the result is never empty.
     */
    public static ArrayList<File> contextSources(SensorContext context) {
        ArrayList<File> dir = new ArrayList<>();
        String[] sources = context.config().getStringArray("sonar.sources");

        if (sources.length != 0) { // retrieve sources from sonar.sources

            for (String s : sources) {
                LOGGER.debug("contextSources: SOURCES: {}", s);
                Path src_absolute = Paths.get(context.fileSystem().baseDir().toURI()).resolve(s);
                dir.add(src_absolute.toFile());
            }

        } else {  // no sources, baseDir instead
            LOGGER.debug("contextSources: NO SOURCES, BaseDir instead: ");
            dir.add(context.fileSystem().baseDir());
        }

        return dir;
    }


    /**
     * Walks the directory tree below root and finds every folder named {@code name}.
     *
     * @param root base directory for the search
     * @param name directory to find
     * @return paths of the {@code name} folders, null if not found
     */
    public static String[] findDirSJ(final File root, final String name) {

        // Files.walk includes root itself, so root is returned as well when its own name equals
        // name. On an I/O error, the stack trace is printed and null is returned, the same as for
        // no match.
        try (Stream<Path> walk = Files.walk(Paths.get(root.getAbsolutePath()))) {
            final List<Path> res = walk
                    .filter(path -> {
                        return Files.isDirectory(path);
                    })
                    .filter(f -> f.getFileName().toString().equals(name)).collect(Collectors.toList());
            if (res.isEmpty())
                return null;
            return res.stream().map(Path::toString).toArray(String[]::new);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }


    /**
     * Same search as findDirSJ but keeps the Path objects; it returns null both for no match and
     * on error, never an empty list.
     */
    public static List<Path> findDirPath(final File root, final String name) {

        // Files needs try resources, that will be closed after execution
        try (Stream<Path> walk = Files.walk(Paths.get(root.getAbsolutePath()))) {
            final List<Path> res = walk
                    .filter(path -> {
                        return Files.isDirectory(path);
                    })
                    .filter(f -> f.getFileName().toString().equals(name)).collect(Collectors.toList());
            if (res.isEmpty())
                return null;

            return res;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }



    public static List<String> findDirSJ400(final File root, final String name) {

        // A max depth of 3 counts root as depth 0, so with root /proj the path /proj/a/b/name is
        // found and /proj/a/b/c/name is not. No match and errors both give an empty list, never
        // null.
        try (Stream<Path> walk = Files.walk(Paths.get(root.getAbsolutePath()), 3)) {
            final List<Path> res = walk
                    .filter(path -> {
                        return Files.isDirectory(path);
                    })
                    .filter(f -> f.getFileName().toString().equals(name)).collect(Collectors.toList());
            if (res.isEmpty())
                return new ArrayList<>();
            return res.stream().map(Path::toString).collect(Collectors.toList());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Same as findDirSJ400 with a caller-chosen depth.
     */
    public static List<String> findDirByDeep(final File root, final String name, int deep) {

        // deep goes straight to Files.walk: 0 checks only root, and a negative value makes walk
        // throw IllegalArgumentException, which is not caught here.
        try (Stream<Path> walk = Files.walk(Paths.get(root.getAbsolutePath()), deep)) {
            final List<Path> res = walk
                    .filter(path -> {
                        return Files.isDirectory(path);
                    })
                    .filter(f -> f.getFileName().toString().equals(name)).collect(Collectors.toList());
            if (res.isEmpty())
                return new ArrayList<>();
            return res.stream().map(Path::toString).collect(Collectors.toList());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }


    /**
     * Recursively walk directory structure down from root and find a folder whose path ends with {@code name}, at any level.
     *
     * @param root base directory for first search
     * @param name directory to find
     * @return string with absolute path to {@code name}, null if not found
     */
    public static String findDir(final File root, final String name) {
        // This compares the end of the path text, not the folder name, so name "main" matches
        // /proj/src/main and also /proj/src/domain. The search is depth-first and returns the
        // first hit in listFiles order, which the platform leaves undefined.
        if (root.getAbsolutePath().endsWith(name)) {
            return root.getAbsolutePath();
        }

        File[] files = root.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    String myResult = findDir(f, name);
                    if (myResult != null) {
                        return myResult;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Matches file names case-insensitively at any depth, then drops every path that contains
     * "/target/". If rootDirectory is not a directory, an error is logged and the list comes back
     * empty.
     */
    public static List<File> searchForFiles(File rootDirectory, String fileName) {

        FileSearch fileSearch = new FileSearch();
        fileSearch.searchDirectory(rootDirectory, fileName);

        // Without target folder
        List<File> files =  new ArrayList<>();
        for (File file : fileSearch.getResult()) {
            if (!file.getPath().contains("/target/")) {
                files.add(file);
            }
        }

        return files;
    }


    /**
     * Calling searchDirectory again on the same instance adds to the earlier results, because the
     * list is never cleared.
     */
    private static class FileSearch {
        private String fileNameToSearch;
        private List<File> result;

        FileSearch() {
            result = new ArrayList<File>();
        }

        /**
         * @return the fileNameToSearch
         */

        public String getFileNameToSearch() {
            return fileNameToSearch;
        }

        /**
         * @param fileNameToSearch the fileNameToSearch to set
         */
        public void setFileNameToSearch(String fileNameToSearch) {
            this.fileNameToSearch = fileNameToSearch;
        }

        /**
         * @return the result
         */
        public List<File> getResult() {return result; }

        public void searchDirectory(File directory, String fileNameToSearch) {
            setFileNameToSearch(fileNameToSearch);
            if (directory.isDirectory()) {
                search(directory);
            } else {
                LOGGER.error("{} is not a directory!", directory.getAbsoluteFile());
            }
        }

        /**
         * Adds matching files as absolute paths. A directory that cannot be read is logged and
         * skipped, and nothing below it is visited.
         */
        private void search(File file) {
            if (file.isDirectory()) {
                if (file.canRead()) {
                    for (File temp : file.listFiles()) {
                        if (temp.isDirectory()) {
                            search(temp);
                        } else {
                            if (getFileNameToSearch().equalsIgnoreCase(temp.getName())) {
                                result.add(temp.getAbsoluteFile());
                            }
                        }
                    }
                } else {
                    LOGGER.error("Permission Denied to: {}", file.getAbsoluteFile());
                }
            }
        }
    }


    /**
     * Reads the file in 8192-byte chunks instead of loading it whole. toString(16) drops leading
     * zeros, so the result is padded to 32 digits. For example, a digest whose first byte is 0x0A
     * prints as 31 digits "a…" and becomes "0A…". Returns null on any read error.
     */
    public static String getMd5(File f) {
        try (InputStream is = new FileInputStream(f)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read = 0;
            String output = "";
            while( (read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            output  = bigInt.toString(16);
            while (output.length() < 32) output = "0" + output;
            LOGGER.debug(" MD5: {}", output);
            return output.toUpperCase();
        }
        catch(IOException | NoSuchAlgorithmException e) {
            LOGGER.error(" unable to process file for MD5", e);
            return null;
        }
    }



    /**
     * Reads only pom.xml in the base directory. The result is the parent's version when the parent
     * groupId is exactly "atlasfrm". Otherwise, and also when pom.xml is missing or cannot be read
     * or parsed, the result is the empty string, never null.
     */
    public static String getAtlasVersion(SensorContext context) {
        String version = "";
        File baseDir = context.fileSystem().baseDir();
        LOGGER.debug("Retrieving atlas framework version from base dir: {}", baseDir.getPath());
        MavenXpp3Reader reader = new MavenXpp3Reader();
        Model model;
        File pomFile = new File(baseDir, "pom.xml");
        try {
            if (pomFile.exists()) {
                model = reader.read(new FileReader(pomFile));
                if (model.getParent() != null && "atlasfrm".equals(model.getParent().getGroupId())) {
                    version = model.getParent().getVersion();
                    LOGGER.debug("atlas framework version: {}", version);
                } else {
                    LOGGER.debug("no atlas framework found!");
                }
            }
        } catch (IOException | XmlPullParserException e) {
            LOGGER.error("error reading pom.xml to get Atlas version: ", e);
        }
        return version;
    }


    /**
     * Esta función busca en InputFile fs el String pasado como key, y devuelve el NUMERO de linea donde lo encuentra
     * @param inputFile
     * @param key String a buscar en el inputFile
     * @return int con el numero de la linea donde esta el key
     */
    public static int findLine(InputFile inputFile, String key) {
        int lineNumber= 1;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputFile.inputStream()))) {
            String line = reader.readLine();
            while (line != null) {
                if (line.contains(key)) {
                    return lineNumber;
                }
                line = reader.readLine();
                lineNumber++;
            }
        } catch (IOException e)  {
            LOGGER.error("FileSystemUtils.findLine: error en fichero " + inputFile.filename(),e);
        }
        return 1;
    }

}
