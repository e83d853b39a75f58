package filechooser;

import java.io.File;

/**
 * The file chooser activity, as its fragments call it.
 */
public interface FileChooserCallbacks {
    void setDirectoryListener(DirectoryListener listener);

    void openDirectory(File directory, String name);

    void selectFile(File file);
}
