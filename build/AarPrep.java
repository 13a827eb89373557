/*
 * Turns the AAR dependencies of a Maven build into plain classes and resources that javac and
 * Robolectric can use. main first compares a stamp with the current AAR lists and input times, and
 * returns early when nothing changed. Otherwise it unpacks each AAR into jar classes, a per-AAR
 * res folder, an R.txt copy and a package name, and appends that res folder to a single aapt
 * command. Once aapt has run, its R.txt supplies the final ids that libR puts into one R.java per
 * library package, and javac compiles them. The stamp is written only after every step has
 * succeeded.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Build step run by maven-antrun (java build/AarPrep.java basedir target) after
 * dependency:build-classpath wrote target/aar/main.txt and test.txt (the AAR files):
 * merges each AAR's classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes),
 * builds the resources with Debian's aapt, writes and compiles the app's R and one R per AAR package,
 * and writes Robolectric's test_config.properties. Skipped while its stamp is newer than its inputs.
 */
public class AarPrep {
    static final String APP = "com.example.techtok";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] a) throws Exception {
        // Arguments are positional (base directory, then target directory), and every intermediate
        // file lives under target/aar.
        Path base = Path.of(a[0]), target = Path.of(a[1]), work = target.resolve("aar");
        Path manifest = base.resolve("src/main/AndroidManifest.xml"), appRes = base.resolve("src/main/res");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        List<Path> main = aars(work.resolve("main.txt")), test = aars(work.resolve("test.txt"));

        // Skip when nothing changed: same AAR lists, stamp newer than manifest, res and this file.
        Path stamp = work.resolve("stamp");
        // The key is the two lists' toString joined by a newline, for example "[/r/a.aar,
        // /r/b.aar]\n[]", so adding, removing or reordering an AAR forces a rebuild.
        String key = main + "\n" + test;
        // The app's R.class must also exist, so a cleaned target/classes forces a rerun even when
        // the stamp matches.
        if (Files.exists(stamp) && Files.readString(stamp).equals(key)
                && Files.exists(classes.resolve(APP.replace('.', '/') + "/R.class"))) {
            long t = Files.getLastModifiedTime(stamp).toMillis();
            List<Path> inputs = new ArrayList<>(List.of(manifest, base.resolve("build/AarPrep.java")));
            // Files.walk includes the directories themselves, and adding or deleting a resource
            // file changes its directory's time, which also forces a rebuild.
            if (Files.isDirectory(appRes)) try (Stream<Path> s = Files.walk(appRes)) { s.forEach(inputs::add); }
            // File.lastModified gives 0 for a missing path, so an input that does not exist never
            // forces a rebuild.
            if (inputs.stream().allMatch(p -> p.toFile().lastModified() <= t)) {
                System.out.println("AarPrep: up to date");
                return;
            }
        }

        Path resDir = work.resolve("res"), gen = work.resolve("gen"), aapt = target.resolve("aapt");
        // Old outputs are removed first, so resources or R files from an AAR that has left the
        // lists are not packaged again.
        delete(resDir); delete(gen); delete(aapt);
        Files.createDirectories(gen); Files.createDirectories(aapt);
        // aapt scans -S directories left to right and the first match wins, so the app's res,
        // given first, overrides same-named resources from the AAR folders appended below.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", FRAMEWORK, "-S", appRes.toString()));
        // TreeMap keeps packages sorted, so R sources are written in a stable order. Two AARs with
        // the same package keep only the later R.txt.
        Map<String, Path> mainR = new TreeMap<>(), testR = new TreeMap<>();   // package -> AAR's R.txt
        for (Path aar : concat(main, test)) {
            boolean isTest = test.contains(aar);
            // For example, "/repo/foo-1.0.aar" gives "foo-1.0", which names both its res folder
            // and its R.txt copy.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = resDir.resolve(name);
            String pkg = null;
            Path rtxt = null;
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // && binds tighter than ||, so this matches classes.jar or any .jar under
                    // libs/. A class already extracted from an earlier AAR is overwritten.
                    if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                        try (InputStream in = z.getInputStream(e)) { unjar(in, isTest ? testClasses : classes); }
                    } else if (n.startsWith("res/")) {
                        // The "res/" prefix is cut, so res/values/values.xml lands at
                        // aar/res/foo-1.0/values/values.xml.
                        Path out = res.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        byte[] b = z.getInputStream(e).readAllBytes();
                        // Only XML goes through repair, as UTF-8 text. Images and other binaries
                        // are copied byte for byte.
                        if (n.endsWith(".xml")) b = repair(new String(b, "UTF-8")).getBytes("UTF-8");
                        Files.write(out, b);
                    } else if (n.equals("R.txt")) {
                        // R.txt is copied out because the zip is closed before libR reads it.
                        rtxt = work.resolve("rtxt/" + name + ".txt");
                        Files.createDirectories(rtxt.getParent());
                        Files.write(rtxt, z.getInputStream(e).readAllBytes());
                    } else if (n.equals("AndroidManifest.xml")) {
                        // The first package attribute in the manifest text wins. With no match pkg
                        // stays null and this AAR gets no R class.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes(), "UTF-8"));
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
            // An AAR without res/ entries has no folder here and adds no -S.
            if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
            // An R class needs a package, an R.txt and a non-empty one.
            if (pkg != null && rtxt != null && Files.size(rtxt) > 0) (isTest ? testR : mainR).put(pkg, rtxt);
        }
        // aapt writes the resource package, writes the app's R.java under gen (in package folders,
        // because of -m), and writes the final R.txt into the aapt folder, which the lines below
        // parse.
        cmd.addAll(List.of("-F", aapt.resolve("resources.ap_").toString(), "-J", gen.toString(),
                "--output-text-symbols", aapt.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A failure stops the run before the stamp is written, so the next build tries again.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Final ids from the app's R.txt; each library R holds the names of its own R.txt.
        Map<String, String> ids = new HashMap<>();
        for (String l : Files.readAllLines(aapt.resolve("R.txt"))) {
            // A line such as "int string app_name 0x7f0b0001" becomes key "string app_name" and
            // value "0x7f0b0001". The limit of 4 keeps a styleable value such as "{ 0x1, 0x2 }"
            // whole.
            String[] f = l.split(" ", 4);
            ids.put(f[1] + " " + f[2], f[3]);
        }
        List<File> mainSrc = new ArrayList<>(), testSrc = new ArrayList<>();
        mainSrc.add(gen.resolve(APP.replace('.', '/') + "/R.java").toFile());
        // The app's own package is skipped because aapt already generated its R.
        for (var e : mainR.entrySet()) if (!e.getKey().equals(APP)) mainSrc.add(libR(gen, e.getKey(), e.getValue(), ids));
        // A test AAR whose package already has a main R gets no second one.
        for (var e : testR.entrySet()) if (!mainR.containsKey(e.getKey())) testSrc.add(libR(work.resolve("gen-test"), e.getKey(), e.getValue(), ids));
        javac(mainSrc, classes);
        javac(testSrc, testClasses);

        // Robolectric reads this resource from the test classpath to find the manifest, the
        // resource package and the R package.
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\nandroid_resource_apk="
                + aapt.resolve("resources.ap_") + "\nandroid_custom_package=" + APP + "\n");
        // Written last, so a failed run leaves the old stamp and the next build repeats the work.
        Files.writeString(stamp, key);
        System.out.println("AarPrep: " + main.size() + " main and " + test.size() + " test AARs merged, R classes written");
    }

    static List<Path> aars(Path list) throws IOException {
        // A missing or blank list means no AARs. Entries are separated by File.pathSeparator, as
        // in a build-classpath file.
        String s = Files.exists(list) ? Files.readString(list).trim() : "";
        return s.isEmpty() ? List.of() : Arrays.stream(s.split(File.pathSeparator)).map(Path::of).collect(Collectors.toList());
    }

    static List<Path> concat(List<Path> x, List<Path> y) {
        List<Path> r = new ArrayList<>(x); r.addAll(y); return r;
    }

    /** Debian's aapt (Android 10): aapt2's id shorthand, and no android attributes newer than API 29. */
    static String repair(String x) {
        // For example, <id name="foo"/> becomes <item type="id" name="foo"/>, and empty
        // declarations of android:lStar are dropped.
        return x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<attr\\s+name=\"android:lStar\"\\s*/>", "");
    }

    /** Extracts a jar into dir; manifests, signatures and module descriptors stay out. */
    static void unjar(InputStream in, Path dir) throws IOException {
        // The stream is left open because the caller's try block closes the underlying entry
        // stream.
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")
                    || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
            Path out = dir.resolve(n);
            Files.createDirectories(out.getParent());
            // Copying from the ZipInputStream reads only the current entry.
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Writes R.java for a library package: its own R.txt names, the app's final ids (0 when none). */
    static File libR(Path gen, String pkg, Path rtxt, Map<String, String> ids) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String l : Files.readAllLines(rtxt)) {
            String[] f = l.split(" ", 4);
            // Lines with fewer than four fields are skipped.
            if (f.length < 4) continue;
            // For example, "int attr foo 0x7f010000" in an AAR's R.txt looks up "attr foo" in the
            // app's ids. When the app has no such entry, the value is 0, or "{ }" for an int[].
            String v = ids.getOrDefault(f[1] + " " + f[2], f[0].equals("int[]") ? "{ }" : "0");
            // Fields are grouped by resource type into one builder per type, and TreeMap orders
            // the nested classes alphabetically.
            types.computeIfAbsent(f[1], k -> new StringBuilder())
                    .append("    public static final ").append(f[0]).append(' ').append(f[2]).append(" = ").append(v).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        // The output has the form: package p; public final class R { public static final class
        // string { public static final int app_name = 0x7f0b0001; } }.
        types.forEach((t, b) -> src.append("  public static final class ").append(t).append(" {\n").append(b).append("  }\n"));
        Path out = gen.resolve(pkg.replace('.', '/') + "/R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src.append("}\n"));
        return out.toFile();
    }

    static void javac(List<File> src, Path out) throws IOException {
        // An empty list is skipped, which happens for test R classes when no test AAR has
        // resources.
        if (src.isEmpty()) return;
        Files.createDirectories(out);
        JavaCompiler c = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = c.getStandardFileManager(null, null, null)) {
            // No classpath is passed because the generated R sources reference nothing but their
            // own constants.
            boolean ok = c.getTask(null, fm, null, List.of("-nowarn", "-d", out.toString()), null,
                    fm.getJavaFileObjectsFromFiles(src)).call();
            if (!ok) throw new IllegalStateException("javac failed on R classes");
        }
    }

    static void delete(Path d) throws IOException {
        if (!Files.exists(d)) return;
        // Reverse order deletes children before their parents. A failed delete is ignored.
        try (Stream<Path> s = Files.walk(d)) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
    }
}
