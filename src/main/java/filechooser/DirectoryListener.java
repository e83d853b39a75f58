package filechooser;

/**
 * Told to list the current directory again.
 */
public interface DirectoryListener {
    void reload();
}
