/*
 * Resolves a product's working directory inside a dev_help folder that sits beside the Tomcat base
 * directory. The RenneRoHQ location is tried before the WebReporter one, and the first that exists
 * wins; if neither exists, a RuntimeException is thrown.
 */
package com.rennero.upgrader.utils;

import com.rennero.upgrader.models.Product;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.rennero.upgrader.utils.TagUtils.LOG_TAG;
import static java.lang.String.format;

public class Locations {

    private static Logger  logger   = Logger.getLogger(Locations.class.getName());

  public static Path workingDirectory(Product product) {
        return Paths.get(devHelpDirectory().toString(), product.getName());
  }

  private static Path devHelpDirectory(){
        // catalina.base is the Tomcat instance directory, so the candidates resolve to its sibling
        // folders, for example base/../RenneRoHQ/dev_help, left unnormalized.
        String tomcatDirectory = System.getProperty("catalina.base");
      Path renneRoHQPath = Paths.get(tomcatDirectory, "..", "RenneRoHQ", "dev_help");
      Path webReporterPath = Paths.get(tomcatDirectory, "..", "WebReporter", "dev_help");
      Optional<Path> baseDirectory = Arrays.asList(renneRoHQPath, webReporterPath).stream().filter(path -> {
          return Files.exists(path);
      }).findFirst();

      if (baseDirectory.isPresent()) {
          logger.log(Level.INFO,String.format("%s : Found Base directory Path: %s", LOG_TAG,baseDirectory));
          return baseDirectory.get();
      }
        throw new RuntimeException(format("%s : Unable to locate the dev_help directory", LOG_TAG));
    }
}
