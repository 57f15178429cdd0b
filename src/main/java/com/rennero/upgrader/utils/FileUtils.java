/*
 * Downloads a file over HTTP to a local path, reporting progress and optionally checking an MD5
 * digest; also deletes directories recursively, reads file lines and computes MD5 hex strings.
 * downloadFile checks the response, streams the body to disk, and then compares the result of
 * getFileChecksum with the expected value through isFileCheckSumNotMatched. A checksum mismatch
 * propagates as CheckSumMisMatchException. Other failures become RuntimeException with messages
 * written for display to a user.
 */
package com.rennero.upgrader.utils;

import com.rennero.upgrader.exceptions.CheckSumMisMatchException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;
import static java.lang.String.format;

public class FileUtils {

    private static Logger logger = Logger.getLogger(FileUtils.class.getName());

    public static void downloadFile(String url, Path filePath, String md5ReceivedFromSAM, Consumer<Integer> callback) {
        logger.info(format("%s starting to download deployment artifact %s", LOG_TAG, url));
        try {
            final int BUFFER_SIZE = 1024;
            double totalBytesRead = 0;
            URL downloadUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
            // The connect timeout is 30 seconds and the read timeout is 10 minutes; the read
            // timeout limits each blocking read, not the whole download.
            connection.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(30));
            connection.setReadTimeout((int)TimeUnit.MINUTES.toMillis(10));

            if(connection.getResponseCode() != 200) {
                InputStream errorStream = connection.getErrorStream();
                throw new RuntimeException(format("%s Encountered non 200 response code while downloading application artifact. response_code - [%d], body - [%s]", LOG_TAG, connection.getResponseCode(), errorStream == null ? null : IOUtils.toString(errorStream, StandardCharsets.UTF_8)));
            }
            // The length is held as a double so the percentage below is computed in floating
            // point.
            double totalFileSize = connection.getContentLengthLong();

            // getContentLengthLong gives -1 when the length is unknown, so responses without a
            // Content-Length, or with length zero, fail before anything is written.
            if(!(totalFileSize > 0)) throw new RuntimeException(format("%s Unable to download the application artifact as content length is: %f", LOG_TAG, totalFileSize));

            Files.createDirectories(filePath.getParent());
            // Any file left at filePath is replaced by an empty one before writing starts.
            Files.deleteIfExists(filePath);
            Files.createFile(filePath);
            try (BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream())) {
                try (FileOutputStream fileOutputStream = new FileOutputStream(filePath.toFile())) {
                    byte[] dataBuffer = new byte[BUFFER_SIZE];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(dataBuffer, 0, BUFFER_SIZE)) != -1) {
                        fileOutputStream.write(dataBuffer, 0, bytesRead);
                        totalBytesRead += bytesRead;
                        // For example, 512 KB read of a 2048 KB file gives 25.0 and the callback
                        // receives 25; the callback runs once per chunk on this thread, so the
                        // same value may repeat many times.
                        Double percentCompleted = ((totalBytesRead * 100) / totalFileSize);
                        callback.accept(percentCompleted.intValue());
                    }
                }
            }
            // Verification runs after both streams are closed, so the whole body has been flushed
            // to disk.
            if(isFileCheckSumNotMatched(filePath.toFile(), md5ReceivedFromSAM)) {
                throw new CheckSumMisMatchException(format("%s Your Download is incomplete, Kindly check your Internet connection and Retry", LOG_TAG));
            }
        } catch (IOException ie){
            throw new RuntimeException(format("%s Download failed. Your internet connection may be poor. Please check your internet connection and then retry.", LOG_TAG), ie);
        }
        catch(CheckSumMisMatchException exception){
            // This handler comes before the generic Exception handler so the mismatch reaches
            // callers unwrapped and can be told apart.
            throw  exception;
        }
        catch (Exception exception){
            throw new RuntimeException(format("%s Encountered error while downloading application artifact", LOG_TAG), exception);
        }
        logger.info(format("%s finished downloading deployment artifact", LOG_TAG));
    }

    /**
     * Deletes depth-first, removing children before their directory, because File.delete cannot
     * remove a non-empty directory; listFiles returns null for a plain file, which ends the
     * recursion.
     */
    public static void deleteDir(File file) {
        File[] contents = file.listFiles();
        if (contents != null) {
            for (File f : contents) {
                deleteDir(f);
            }
        }
        file.delete();
    }

    /**
     * Wraps the checked IOException from Files.lines; the returned stream reads lazily and keeps
     * the file open until it is closed.
     */
    public static Stream<String> safeLines(Path path){
        try {
            return Files.lines(path);
        } catch (IOException e) {
            throw new RuntimeException(format("%s : Encountered error while reading file in path %s", LOG_TAG, path.toString()), e);
        }
    }

    private static boolean isFileCheckSumNotMatched(File downloadedFile, String md5ReceivedFromSAM) {
        try {
            // A null or blank expected checksum skips verification and counts as a match; when a
            // value is given, the comparison is case-sensitive against the lowercase hex from
            // getFileChecksum.
            if(md5ReceivedFromSAM != null && md5ReceivedFromSAM.trim().length() > 0) {
                String checkSumCalculatedFromDownloadedFile = getFileChecksum(downloadedFile);
                return !checkSumCalculatedFromDownloadedFile.equals(md5ReceivedFromSAM);
            }
            return false;
        }catch (IOException e){
            throw new RuntimeException(String.format("Unable to verify the checksum for downloaded artifact : %s",LOG_TAG), e);
        }
    }
    public static  String getFileChecksum(File file) throws IOException {
        StringBuffer hexString=new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(file);
            byte[] byteArray = new byte[1024];
            int bytesCount = 0;
            while ((bytesCount = fis.read(byteArray)) != -1) {
                md.update(byteArray, 0, bytesCount);
            }
            fis.close();
            byte[] bytes = md.digest();

            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xff treats the byte as unsigned, and one-digit values get a
                // leading zero (byte 0x0a becomes "0a"), so the result is always 32 lowercase hex
                // characters.
                String hex = Integer.toHexString(0xff & bytes[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Encountered exception while generating file checksum",e);
        }
        return hexString.toString();
    }
}
