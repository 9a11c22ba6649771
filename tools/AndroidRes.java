/*
 * Prepares Android resources for a Maven build: it gathers AAR dependencies, runs aapt once over
 * every resource directory, and records the resulting paths for tests. main drives the steps in
 * order. ensureAapt must succeed before aapt is launched. Each AAR is unpacked through unzip
 * before its res/ and manifest are read, and isEmpty decides whether a library adds a -S directory
 * and an extra package. FRAMEWORK is used by both main and ensureAapt, while PACKAGE parses both
 * the library and the app manifests.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Android resource step of the Maven build (run by exec-maven-plugin as a single-file Java program).
 * Usage: java tools/AndroidRes.java ${project.build.directory}   (working directory = project root)
 * 1. unpacks each target/aar/*.aar (copied there by maven-dependency-plugin) into target/aar-x/NAME,
 *    and its classes.jar into target/classes (Maven leaves AARs off the classpath);
 * 2. runs aapt (v1) over src/main/res plus every AAR's res/, generating R.java for the app package and,
 *    via --extra-packages, for every library package, plus target/resources.ap_;
 * 3. writes com/android/tools/test_config.properties into target/test-classes for Robolectric.
 */
public class AndroidRes {
  static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
  /**
   * Captures the quoted value of the first package="..." attribute; \b keeps it from matching
   * inside a word such as xpackage.
   */
  static final Pattern PACKAGE = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"");

  public static void main(String[] args) throws Exception {
    // Paths are made absolute because they are passed to aapt and written into the properties
    // file.
    Path target = Path.of(args[0]).toAbsolutePath();
    Path manifest = Path.of("src/main/AndroidManifest.xml").toAbsolutePath();
    Path apk = target.resolve("resources.ap_");
    Path gen = target.resolve("generated-sources/r");
    Path classes = target.resolve("classes");
    ensureAapt();

    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", FRAMEWORK, "-J", gen.toString(), "-F", apk.toString(),
        "-S", "src/main/res"));
    List<String> packages = new ArrayList<>();
    List<Path> aars;
    try (Stream<Path> s = Files.list(target.resolve("aar"))) {
      // Sorting fixes the order of the -S arguments and extra packages, so the same inputs always
      // give the same aapt command.
      aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
    }
    for (Path aar : aars) {
      // For example, target/aar/foo-1.0.aar is unpacked into target/aar-x/foo-1.0.
      Path dir = target.resolve("aar-x").resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
      unzip(Files.newInputStream(aar), dir);
      Path jar = dir.resolve("classes.jar");
      if (Files.exists(jar)) unzip(Files.newInputStream(jar), classes);
      Path res = dir.resolve("res");
      // Only a non-empty res/ adds a -S directory and a package name, so a library without
      // resources gets no R class.
      if (Files.isDirectory(res) && !isEmpty(res)) {
        cmd.add("-S");
        cmd.add(res.toString());
        Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
        // A manifest without a package attribute still has its resources merged, but no R class is
        // generated for it.
        if (m.find()) packages.add(m.group(1));
      }
    }
    if (!packages.isEmpty()) {
      cmd.add("--extra-packages");
      // aapt takes the extra packages as one colon-separated list, for example com.a:com.b.
      cmd.add(String.join(":", packages));
    }
    // The output directory is created before aapt runs, because -J writes the R.java files into
    // it.
    Files.createDirectories(gen);
    int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
    if (rc != 0) throw new IllegalStateException("aapt failed (" + rc + "): " + String.join(" ", cmd));

    // The app package is read only after aapt succeeds, and a missing one aborts before any
    // properties are written.
    Matcher m = PACKAGE.matcher(Files.readString(manifest));
    if (!m.find()) throw new IllegalStateException("no package in " + manifest);
    Path props = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(props.getParent());
    Files.writeString(props, "android_merged_manifest=" + manifest + "\n"
        + "android_resource_apk=" + apk + "\n"
        + "android_custom_package=" + m.group(1) + "\n");
  }

  /** Installs Debian's aapt v1 and framework-res.apk when missing (needs root and apt-get). */
  static void ensureAapt() throws Exception {
    // Installing is skipped only when the framework APK exists and some PATH entry holds an
    // executable named aapt.
    boolean have = Files.exists(Path.of(FRAMEWORK))
        && Stream.of(System.getenv("PATH").split(":")).anyMatch(d -> Files.isExecutable(Path.of(d, "aapt")));
    if (have) return;
    System.out.println("[AndroidRes] installing aapt + android-framework-res with apt-get");
    for (String c : new String[] {"apt-get update -qq", "apt-get install -y -qq aapt android-framework-res"}) {
      ProcessBuilder pb = new ProcessBuilder(c.split(" ")).inheritIO();
      // noninteractive keeps apt-get from prompting during an unattended build.
      pb.environment().put("DEBIAN_FRONTEND", "noninteractive");
      int rc = pb.start().waitFor();
      if (rc != 0) throw new IllegalStateException(c + " failed (" + rc + ")");
    }
  }

  static boolean isEmpty(Path dir) throws IOException {
    try (Stream<Path> s = Files.list(dir)) {
      // findAny stops at the first entry, so the whole listing is never read.
      return s.findAny().isEmpty();
    }
  }

  static void unzip(InputStream in, Path dest) throws IOException {
    try (ZipInputStream zip = new ZipInputStream(in)) {
      for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
        // Normalizing before the startsWith check drops entry names that resolve outside dest,
        // such as ../x. Every META-INF/MANIFEST.MF is also skipped, so none is written into dest.
        Path out = dest.resolve(e.getName()).normalize();
        if (!out.startsWith(dest) || e.getName().equals("META-INF/MANIFEST.MF")) continue;
        if (e.isDirectory()) {
          Files.createDirectories(out);
        } else {
          Files.createDirectories(out.getParent());
          // Each copy reads only the current entry and replaces any existing file, so a later jar
          // overwrites same-named classes from an earlier one.
          Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }
}
