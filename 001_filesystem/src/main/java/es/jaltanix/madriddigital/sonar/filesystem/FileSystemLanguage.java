/*
 * Registers a language keyed "fs" that returns no file suffixes, so no file is matched by
 * extension.
 */
package es.jaltanix.madriddigital.sonar.filesystem;

import org.sonar.api.resources.AbstractLanguage;

public class FileSystemLanguage extends AbstractLanguage {
    public FileSystemLanguage() {
        super("fs", "FileSystem");
    }

    @Override
    public String[] getFileSuffixes() {
        return new String[0];
    }
}
