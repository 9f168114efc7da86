/*
 * Build step run by Maven (exec-maven-plugin) in generate-sources, doing what the Android Gradle
 * plugin would: unpacks the AAR dependencies that maven-dependency-plugin copied, puts their
 * classes into the class output folder, links the app's and the libraries' resources with
 * Debian's aapt (R for every package, resources.ap_ for Robolectric) and writes BuildConfig.
 *
 *   java PrepareAndroid.java main <aar dir> <classes dir> <target dir> <gen dir> NAME=value...
 *   java PrepareAndroid.java test <aar dir> <test classes dir>
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class PrepareAndroid {

    /**
     * Only args[0] equal to "test" stops early, after the AARs are unpacked and their classes
     * copied, so that mode reads just args[1] and args[2]. Any other first argument takes the main
     * path, which also reads args[3], args[4] and the NAME=value fields from args[5] on.
     */
    public static void main(String[] args) throws Exception {
        File aarDir = new File(args[1]);
        File classes = new File(args[2]);
        // listFiles gives null when the folder is missing or can't be read. The empty array then
        // means no AARs, and in main mode aapt still runs with the app's own resources.
        File[] aars = aarDir.listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) aars = new File[0];
        // Sorting by file name makes the unpack order, and so the starting order of resDirs, the
        // same on every run.
        Arrays.sort(aars);
        List<File> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        File unpacked = new File(aarDir, "unpacked");
        for (File aar : aars) {
            // replace removes every ".aar" in the name, so "lib-1.0.aar" unpacks into
            // "unpacked/lib-1.0".
            File out = new File(unpacked, aar.getName().replace(".aar", ""));
            // A null prefix keeps every entry, so the manifest, res and jars of the AAR all land
            // in its folder.
            unzip(new FileInputStream(aar), out, null);
            for (File jar : jarsOf(out)) {
                // META-INF entries of the jars are not copied. Because copies replace existing
                // files, a class found in two jars ends up as the one from the jar unpacked last.
                unzip(new FileInputStream(jar), classes, "META-INF/");
            }
            File res = new File(out, "res");
            // A missing or empty res folder adds neither an -S directory nor an extra R package.
            if (res.isDirectory() && res.list().length > 0) {
                resDirs.add(res);
                // Only the first package attribute is taken. If the manifest has none, the res
                // folder is still linked but no R is made for that package. A missing
                // AndroidManifest.xml makes readAllBytes throw and stops the build step.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(new String(Files.readAllBytes(new File(out, "AndroidManifest.xml").toPath()), "UTF-8"));
                if (m.find()) packages.add(m.group(1));
            }
        }
        if (args[0].equals("test")) return;

        File target = new File(args[3]);
        File gen = new File(args[4]);
        Map<String, String> fields = new LinkedHashMap<>();
        // Each field is split at its first '='. "A=b=c" gives key A and value "b=c". A repeated
        // key keeps its first position but takes the last value.
        for (int i = 5; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            fields.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        // List.sort is stable, so AARs of equal rank keep their name order. The app's own
        // src/main/res is not in this list; aapt gets it as the first -S.
        resDirs.sort(Comparator.comparingInt(PrepareAndroid::overlayRank));
        aapt(target, gen, resDirs, packages);
        writeBuildConfig(gen, fields);
    }

    /** App resources first, then third-party, design, appcompat, recyclerview, other support, android.arch. */
    private static int overlayRank(File res) {
        // The parent is the unpack folder named after the AAR file. For example,
        // "com.android.support.appcompat-v7-…" gets rank 2. The specific support prefixes must be
        // tested before the general "com.android.support." one, or they would all rank 4.
        String name = res.getParentFile().getName();
        if (name.startsWith("com.android.support.design-")) return 1;
        if (name.startsWith("com.android.support.appcompat-")) return 2;
        if (name.startsWith("com.android.support.recyclerview-")) return 3;
        if (name.startsWith("com.android.support.")) return 4;
        if (name.startsWith("android.arch.")) return 5;
        return 0;
    }

    private static List<File> jarsOf(File aar) {
        List<File> jars = new ArrayList<>();
        File main = new File(aar, "classes.jar");
        if (main.isFile()) jars.add(main);
        File[] libs = new File(aar, "libs").listFiles((d, n) -> n.endsWith(".jar"));
        if (libs != null) jars.addAll(Arrays.asList(libs));
        return jars;
    }

    private static void unzip(InputStream in, File dest, String skipPrefix) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (skipPrefix != null && e.getName().startsWith(skipPrefix)) continue;
                File f = new File(dest, e.getName());
                if (e.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    Files.copy(zip, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void aapt(File target, File gen, List<File> resDirs, Set<String> packages) throws Exception {
        // With several -S folders, aapt gives the first match from left to right precedence. So
        // the app's res overrides every library, and libraries override each other in overlayRank
        // order. --auto-add-overlay lets later folders add new resources, not only override
        // existing ones.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.getPath(), "-F", new File(target, "resources.ap_").getPath(),
                "-S", "src/main/res"));
        for (File res : resDirs) {
            cmd.add("-S");
            cmd.add(res.getPath());
        }
        // This adds to the caller's TreeSet, so the app package also gets an R. The set sorts the
        // names and collapses duplicates.
        packages.add("com.landaza119714CAES.android");
        cmd.add("--extra-packages");
        // The names are joined with colons, e.g. "a.b:c.d", and aapt writes an R class under gen
        // for each.
        cmd.add(String.join(":", packages));
        gen.mkdirs();
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit of aapt fails the build step. inheritIO has already sent its messages to
        // the Maven log.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    private static void writeBuildConfig(File gen, Map<String, String> fields) throws IOException {
        StringBuilder s = new StringBuilder("/* Made by the build from pom.xml properties. */\n"
                + "package com.landaza.generic;\n\npublic final class BuildConfig {\n");
        for (Map.Entry<String, String> f : fields.entrySet()) {
            String v = f.getValue();
            // "true" or "false" gives boolean, an optional minus sign followed by digits gives
            // int, and anything else gives String. For example, "42" and "-7" become int, while
            // "1.5" becomes a quoted String.
            String type = v.equals("true") || v.equals("false") ? "boolean"
                    : v.matches("-?\\d+") ? "int" : "String";
            s.append("    public static final ").append(type).append(' ').append(f.getKey()).append(" = ")
                    .append(type.equals("String") ? '"' + v + '"' : v).append(";\n");
        }
        s.append("}\n");
        File file = new File(gen, "com/landaza/generic/BuildConfig.java");
        file.getParentFile().mkdirs();
        // The file is written again on every main run, replacing the previous BuildConfig.
        Files.write(file.toPath(), s.toString().getBytes("UTF-8"));
    }
}
