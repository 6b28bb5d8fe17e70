/*
 * There is one stub server per JVM: address is set under the class lock on the first use() call
 * and marks the process as started, and later calls only set the server property and the executor
 * again.
 */
package com.calsario.clearsky;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Starts stubs/WebServicesStub.java once, points the app's lookups at it and runs them on the calling thread.
final class StubServices {
  private static String address;

  static synchronized void use() throws IOException {
    if (address == null) {
      Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
          "stubs/WebServicesStub.java", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
      // Blocks until the child prints its address, which it does once it is listening.
      address = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
      Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    }
    System.setProperty("clearsky.server", address);
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }
}
