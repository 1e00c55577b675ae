/*
 * Supplies the Android resource steps for a Maven build. main lists the AARs under target/aars and
 * returns early when the stamp of its inputs is unchanged. Otherwise it clears its outputs,
 * unpacks each AAR's jars into target/classes and its res, R.txt and manifest into a work folder,
 * and runs aapt once over the app's and the libraries' resources. It then checks the committed app
 * R.java against aapt's merged R.txt and writes an R class for each library package. The stamp is
 * written last, so a run that throws is redone from scratch the next time.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * The part of an Android build that Maven lacks: unpacks each AAR's classes into target/classes,
 * links the app's and the libraries' resources with Debian's aapt into target/android/resources.ap_,
 * and writes every library's R class with the ids of that merged table.
 *
 * Run by the pom: java tools/AndroidResources.java target framework-res.apk
 */
public class AndroidResources {
    /**
     * The app's own R.java is committed and checked by checkAppIds, so it is skipped when library
     * R classes are written.
     */
    static final String APP_PACKAGE = "app.lanlalix.android";
    /** Libraries of Android views that the app never inflates; their resources need a newer aapt. */
    static final Pattern VIEW_LIBRARIES = Pattern.compile("(material|constraintlayout|places)-\\d");

    /**
     * Expects args[0] as the target folder and args[1] as the framework APK that aapt links
     * against.
     */
    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        Path framework = Path.of(args[1]);
        Path work = target.resolve("android");
        Path classes = target.resolve("classes");
        Path libraryR = target.resolve("generated-sources/library-r");
        Files.createDirectories(classes);
        List<Path> aars;
        try (Stream<Path> files = Files.list(target.resolve("aars"))) {
            // Sorting keeps the order of the -S folders and the stamp text the same from run to
            // run.
            aars = files.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        Path stamp = work.resolve("stamp");
        // The stamp holds the AAR paths plus path:mtime listings of res, the manifest and assets.
        String inputs = aars.toString() + lastModified(Path.of("src/main/res")) + lastModified(Path.of("src/main/AndroidManifest.xml"))
            + lastModified(Path.of("src/main/assets"));
        // Even with a matching stamp, a missing androidx/core/R.class in target/classes forces a
        // rebuild.
        if (Files.exists(stamp) && Files.readString(stamp).equals(inputs) && Files.exists(classes.resolve("androidx/core/R.class"))) return;
        // Old unpacked AARs and R sources are removed first, so a library dropped from the build
        // leaves nothing behind.
        deleteTree(work);
        deleteTree(libraryR);
        Files.createDirectories(work.resolve("gen"));
        // The API 29 framework that aapt links against doesn't know attributes added since, such as
        // dataExtractionRules (API 31); aapt gets the manifest without them.
        Path manifestCopy = work.resolve("AndroidManifest.xml");
        Files.writeString(manifestCopy, Files.readString(Path.of("src/main/AndroidManifest.xml")).replaceAll("\\s*android:dataExtractionRules=\"[^\"]*\"", ""));
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
            "-M", manifestCopy.toString(), "-I", framework.toString(), "-S", "src/main/res"));
        if (Files.isDirectory(Path.of("src/main/assets"))) command.addAll(List.of("-A", "src/main/assets"));
        // Maps a package to its R.txt in AAR order; merge keeps the first R.txt when two AARs
        // share a package.
        Map<String, Path> symbols = new LinkedHashMap<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path unpacked = work.resolve("aar").resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : zip.stream().toList()) {
                    String path = entry.getName();
                    if (entry.isDirectory()) continue;
                    if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                        // Jars from every AAR land in one folder, so a later AAR's class
                        // overwrites an earlier one of the same name.
                        try (InputStream in = zip.getInputStream(entry)) { unpackJar(in, classes); }
                    } else if (path.startsWith("res/") || path.equals("R.txt") || path.equals("AndroidManifest.xml")) {
                        Path out = unpacked.resolve(path);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(entry)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                    }
                }
            }
            Path manifest = unpacked.resolve("AndroidManifest.xml");
            // Without a manifest, an AAR gives classes only, with no resources and no R class.
            if (!Files.exists(manifest)) continue;
            Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            if (pkg.find() && Files.exists(unpacked.resolve("R.txt"))) symbols.merge(pkg.group(1), unpacked.resolve("R.txt"), (a, b) -> a);
            Path res = unpacked.resolve("res");
            // lookingAt matches from the start of the name, so constraintlayout-2.1.4 is excluded;
            // its R class is still written when it has an R.txt.
            if (Files.isDirectory(res) && !VIEW_LIBRARIES.matcher(name).lookingAt()) {
                adapt(res);
                command.addAll(List.of("-S", res.toString()));
            }
        }
        // --output-text-symbols writes the merged R.txt into the work folder, where it is read
        // below.
        command.addAll(List.of("-F", work.resolve("resources.ap_").toString(), "-m", "-J", work.resolve("gen").toString(), "--output-text-symbols", work.toString()));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // A failing aapt throws before the stamp is written.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Map<String, String> ids = new TreeMap<>();
        List<String> merged = Files.readAllLines(work.resolve("R.txt"));
        for (String line : merged) {
            // A line such as "int id foo 0x7f080001" gives the key "id foo" and the value
            // 0x7f080001; the limit of 4 keeps an int[] value like "{ 0x1, 0x2 }" whole despite
            // its spaces.
            String[] parts = line.split(" ", 4);
            ids.put(parts[1] + " " + parts[2], parts[3]);
        }
        checkAppIds(ids);
        for (Map.Entry<String, Path> library : symbols.entrySet()) {
            if (library.getKey().equals(APP_PACKAGE)) continue;
            writeR(library.getKey(), Files.readAllLines(library.getValue()), ids, libraryR);
        }
        Files.writeString(stamp, inputs);
    }

    /** The committed R.java must carry the ids that aapt gave, or the code would name other resources. */
    static void checkAppIds(Map<String, String> ids) throws IOException {
        // Holds the name of the nested class being read; the outer class R is not recorded as a
        // type.
        String type = null;
        for (String line : Files.readAllLines(Path.of("src/main/java/app/lanlalix/android/R.java"))) {
            Matcher kind = Pattern.compile("class (\\w+) \\{").matcher(line);
            if (kind.find() && !kind.group(1).equals("R")) type = kind.group(1);
            Matcher field = Pattern.compile("int (\\w+) = (\\d+);").matcher(line);
            if (field.find()) {
                String id = ids.get(type + " " + field.group(1));
                // Long.decode reads aapt's hex and parseLong reads R.java's decimal, so 0x7f010000
                // matches 2130771968. Only fields with decimal values match the pattern.
                if (id == null || Long.decode(id) != Long.parseLong(field.group(2)))
                    throw new IllegalStateException("R." + type + "." + field.group(1) + " is " + id + " in the resources, not " + field.group(2));
            }
        }
    }

    static void writeR(String pkg, List<String> own, Map<String, String> ids, Path out) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : own) {
            String[] parts = line.split(" ", 4);
            if (parts.length < 4) continue;
            // Takes the id from the merged table and falls back to the library's own R.txt value
            // when aapt never saw the resource, as for the view libraries.
            String id = ids.getOrDefault(parts[1] + " " + parts[2], parts[3]);
            types.computeIfAbsent(parts[1], t -> new StringBuilder())
                .append("    public static ").append(parts[0]).append(' ').append(parts[2]).append(" = ")
                .append(parts[0].equals("int[]") ? "new int[] " + id : id).append(";\n");
        }
        StringBuilder source = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        // The TreeMap emits the nested classes sorted by type name.
        types.forEach((type, fields) -> source.append("  public static final class ").append(type).append(" {\n").append(fields).append("  }\n"));
        source.append("}\n");
        Path file = out.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, source.toString());
    }

    /** Rewrites what aapt v1 and the API 29 framework can't read in newer libraries' resources. */
    static void adapt(Path res) throws IOException {
        try (Stream<Path> folders = Files.list(res)) {
            for (Path folder : folders.toList()) {
                Matcher version = Pattern.compile("-v(\\d+)").matcher(folder.getFileName().toString());
                // The -v qualifier may sit anywhere in the folder name: values-night-v31 is
                // deleted, while layout-v21 is kept.
                if (version.find() && Integer.parseInt(version.group(1)) > 29) deleteTree(folder);
            }
        }
        try (Stream<Path> files = Files.walk(res)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".xml")).toList()) {
                String text = Files.readString(file, StandardCharsets.UTF_8);
                // Turns <id name="x"/> into an id item, drops lStar attributes and declarations,
                // and turns a percent dimen such as 50% into a fraction item.
                String fixed = text
                    .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("\\s*android:lStar=\"[^\"]*\"", "")
                    .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                    .replaceAll("<dimen name=\"([^\"]+)\">(-?[0-9.]+)%</dimen>", "<item type=\"fraction\" name=\"$1\">$2%</item>")
                    ;
                // Only files that changed are rewritten.
                if (!fixed.equals(text)) Files.writeString(file, fixed, StandardCharsets.UTF_8);
            }
        }
    }

    static void unpackJar(InputStream jar, Path classes) throws IOException {
        // The ZipInputStream is left open; the caller's try closes the stream beneath it.
        ZipInputStream zip = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            String name = entry.getName();
            // Skips module descriptors, multi-release copies and signature files, because all the
            // classes are merged into one folder.
            if (entry.isDirectory() || name.equals("module-info.class") || name.startsWith("META-INF/versions/")
                || name.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
            Path out = classes.resolve(name);
            Files.createDirectories(out.getParent());
            // Copies only the current entry, since the stream stops at the entry's end.
            Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String lastModified(Path path) throws IOException {
        // Returns a fixed marker for a missing path, so adding or removing it still changes the
        // stamp.
        if (!Files.exists(path)) return "-";
        try (Stream<Path> files = Files.walk(path)) {
            return files.map(p -> p + ":" + p.toFile().lastModified()).sorted().toList().toString();
        }
    }

    static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> files = Files.walk(path)) {
            // Reverse order puts a/b/c before a/b, so children are deleted before their folders.
            for (Path p : files.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(p);
        }
    }
}
