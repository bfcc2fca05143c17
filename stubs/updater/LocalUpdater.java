/*
 * Stand-in for the larger program's local updater (updater.jar). Run from the unpacked update
 * folder, it copies every file of its working folder except its own jar into the parent folder,
 * the installation, keeping sub-folders and replacing older files.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LocalUpdater {

    public static void main(String[] args) throws Exception {
        Path updateFolder = Paths.get("").toAbsolutePath();
        Path installation = updateFolder.getParent();
        Path self = Paths.get(LocalUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Path> files;
        try (Stream<Path> walk = Files.walk(updateFolder)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            if (Files.isSameFile(file, self)) {
                continue;
            }
            Path target = installation.resolve(updateFolder.relativize(file));
            Files.createDirectories(target.getParent());
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Updated " + target);
        }
    }
}
