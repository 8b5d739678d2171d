package co.com.garribex.sign.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Utilidades de la firma digital.
 */
public class UtilsSign {

    /**
     * @method Lee el contenido completo de un archivo
     */
    public static byte[] getBytesFromFile(String path) throws IOException {
        // The whole file is read into memory; a missing file throws NoSuchFileException.
        return Files.readAllBytes(Paths.get(path));
    }
}
