/*
 * Extracts a gzip-compressed tar file into a target folder, one entry at a time, copying each
 * file's bytes from the single archive stream. It refuses any entry whose resolved path would land
 * outside the target folder. Any failure is reported through samService.reportToSAM with the
 * caller's ticket request. It is then rethrown as a RuntimeException, so callers only ever see one
 * unchecked exception type.
 */
package com.rennero.upgrader.utils;

import com.rennero.upgrader.models.SAMTicketRequest;
import com.rennero.upgrader.services.SamService;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;
import static java.lang.String.format;

public class ArchiveUtils {

    private static Logger logger = Logger.getLogger(ArchiveUtils.class.getName());

    private static SamService samService = new SamService();

    public static void unTar(Path filePath, Path targetFolder, SAMTicketRequest samTicketRequest) {
        logger.info(format("%s starting to unarchive downloaded artifact", LOG_TAG));
        final int BUFFER = 2048;
        // The base folder is made absolute and normalized so each entry's check compares like with
        // like; for example, an entry named "../x" normalizes to a path outside baseFolder and
        // stops extraction.
        Path baseFolder = targetFolder.toAbsolutePath().normalize();
        try (TarArchiveInputStream fin = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(filePath.toFile())))) {
            for(TarArchiveEntry tarEntry = fin.getNextTarEntry(); tarEntry != null; tarEntry = fin.getNextTarEntry()) {
                byte[] content = new byte[BUFFER];
                Path dest = Paths.get(targetFolder.toString(), tarEntry.getName());
                // This exception is thrown inside the try block, so it is also reported and
                // wrapped by the catch below.
                if (!dest.toAbsolutePath().normalize().startsWith(baseFolder)) {
                    throw new IllegalStateException(format("%s : Archive entry %s is outside of target folder %s", LOG_TAG, tarEntry.getName(), targetFolder));
                }
                if (tarEntry.isDirectory()) {
                    Files.createDirectories(dest);
                    continue;
                }
                // Parent directories are created here because a tar file need not list a file's
                // directories before the file itself.
                Files.createDirectories(dest.getParent());
                try (BufferedOutputStream destinationOutputStream = new BufferedOutputStream(new FileOutputStream(dest.toFile()), BUFFER)) {
                    int bytesRead;
                    // fin.read returns -1 at the end of the current entry, not at the end of the
                    // archive, so this loop copies exactly one entry's bytes.
                    while ((bytesRead = fin.read(content, 0, BUFFER)) != -1) {
                        destinationOutputStream.write(content, 0, bytesRead);
                    }
                }
            }
        } catch (Exception e) {

            // The ticket report includes the cause's message, while the rethrown exception keeps
            // the cause itself.
            samService.reportToSAM(samTicketRequest,
                format("%s : Encountered error while extracting archive %s : %s", LOG_TAG, filePath, e.getMessage()));
            throw new RuntimeException(
                    format("%s : Encountered error while extracting archive %s", LOG_TAG, filePath), e);
        }
        logger.info(format("%s finished un-archiving downloaded artifact", LOG_TAG));
    }
}
