/*
 * Holds shared string constants for the rule repository key, the language key, the repository name
 * and a target-folder path fragment; the private constructor blocks instantiation.
 */
package es.jaltanix.madriddigital.sonar.filesystem;

import java.io.File;

public final class FileSystemConstants {

    public static final String REPOSITORY_KEY = "madriddigital-fs";
    public static final String LANGUAGE_KEY = "fs";
    public static final String REPOSITORY_NAME = "Madrid Digital FileSystem Analyzer";
    public static final String TARGET_FOLDER = File.separator + "target" + File.separator;



    private FileSystemConstants() {
    }

}
