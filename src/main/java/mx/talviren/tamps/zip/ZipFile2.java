package mx.talviren.tamps.zip;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Zip abierto para leer y escribir (sistema de archivos zip de java.nio). Se
 * crea si no existe. Los directorios son "/" y "/dir/": la entrada name en
 * "/dir/" es dir/name. Los cambios se guardan en close().
 */
public class ZipFile2 {

    private final FileSystem fs;
    // Streams y canales abiertos con addFile/addFile2, se cierran en close()
    private final ArrayList<Closeable> opened = new ArrayList<>();
    private boolean closed;

    public ZipFile2(String path) throws IOException {
        this(new File(path));
    }

    public ZipFile2(File file) throws IOException {
        fs = FileSystems.newFileSystem(file.toPath().toAbsolutePath(), Map.of("create", "true"));
    }

    private Path getPath(String name, String dir) throws IOException {
        Path path = fs.getPath(dir, name);
        Files.createDirectories(path.getParent());
        return path;
    }

    public InputStream getEntryStream(String name) throws IOException {
        return Files.newInputStream(fs.getPath("/", name));
    }

    public byte[] getEntryByteArray(String name) throws IOException {
        return Files.readAllBytes(fs.getPath("/", name));
    }

    public void addFile(InputStream in, String name, String dir) throws IOException {
        try (InputStream is = in) {
            Files.copy(is, getPath(name, dir));
        }
    }

    public void addFile(File file, String dir) throws IOException {
        addFile(new FileInputStream(file), file.getName(), dir);
    }

    /**
     * @return stream de la nueva entrada; se cierra en close()
     */
    public OutputStream addFile(String name, String dir) throws IOException {
        OutputStream out = Files.newOutputStream(getPath(name, dir), StandardOpenOption.CREATE_NEW);
        opened.add(out);
        return out;
    }

    /**
     * @return canal de la nueva entrada; se cierra en close()
     */
    public FileChannel addFile2(String name, String dir) throws IOException {
        FileChannel ch = FileChannel.open(getPath(name, dir), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        opened.add(ch);
        return ch;
    }

    public void replaceEntry(InputStream in, String name, String dir) throws IOException {
        try (InputStream is = in) {
            Files.copy(is, getPath(name, dir), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void removeEntry(String name) throws IOException {
        Files.delete(fs.getPath("/", name));
    }

    /**
     * Lista el directorio dir en orden, como nombres de entrada ("dir/" para
     * directorios).
     *
     * @param onlyDirs true para listar solo los directorios
     */
    public ArrayList<String> getDir(String dir, boolean onlyDirs) throws IOException {
        ArrayList<String> names = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(fs.getPath(dir))) {
            for (Path p : ds) {
                boolean isDir = Files.isDirectory(p);
                if (isDir || !onlyDirs) {
                    names.add(p.toString().substring(1) + (isDir ? "/" : ""));
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Guarda los cambios. Puede llamarse más de una vez.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            for (Closeable c : opened) {
                c.close();
            }
            fs.close();
        } catch (IOException ex) {
            Logger.getLogger(ZipFile2.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
