/*
 * Prepares Android library dependencies and resources for a Maven build that has neither the
 * Android SDK nor Gradle, chosen by a subcommand in main. The jarify path reads Maven's dependency
 * tree again and again, downloads each AAR into the local repository and writes a merged jar
 * beside it, until a round finds none left; it then writes a stamp keyed on the two POMs. The aapt
 * path unpacks the resources of AARs found next to classpath jars and rewrites resource XML into
 * forms the older aapt accepts. It then merges library activities into the manifest, runs aapt
 * package, and generates R.java sources and a test properties file from aapt's symbol list. Both
 * paths keep their work on disk so that a repeated run can skip inputs that have not changed.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper for the Maven build (no Android SDK, no Gradle).
 *   jarify ROOT_POM APP_POM LOCAL_REPO offline=BOOL   makes every AAR of the app's dependency tree usable as a jar
 *   aapt APP_DIR RES MANIFEST CLASSPATH                 links resources with Debian's aapt and writes R.java
 */
public class AndroidBuild {
    /**
     * Framework resource package passed to aapt as the include (-I) and dumped for its attr names;
     * its path is also part of each unpacked AAR's cache key, so pointing it elsewhere makes every
     * library extract again.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * API level of that framework: library resource directories qualified above it are deleted
     * before linking, for example values-v31 goes while values-v23 stays.
     */
    static final int FRAMEWORK_API = 29;
    /**
     * Part of the cache key written to each unpacked AAR's .done file; changing it forces every
     * library to be extracted and rewritten again on the next aapt run.
     */
    static final String RULES_VERSION = "4";
    /**
     * Packages that receive an R class with every symbol; the first one is also the applicationId
     * put into library activities and the custom package in the test properties.
     */
    static final String[] OWN_PACKAGES = {"com.tallevel.noticiasplay", "com.tallevel.grdroid",
            "com.tallevel.grshare", "com.tallevel.noticiasplay.sharedauto"};

    /**
     * Expects the subcommand in a[0] and four more arguments; a missing one throws
     * ArrayIndexOutOfBoundsException. For jarify, a[4] counts as true when it ends with "true", so
     * both offline=true and plain true turn on offline mode.
     */
    public static void main(String[] a) throws Exception {
        if (a[0].equals("jarify")) jarify(Paths.get(a[1]), Paths.get(a[2]), Paths.get(a[3]), a[4].endsWith("true"));
        else if (a[0].equals("aapt")) aapt(Paths.get(a[1]), Paths.get(a[2]), Paths.get(a[3]), a[4]);
        else throw new IllegalArgumentException(a[0]);
    }

    // ---------------------------------------------------------------- jarify
    static void jarify(Path rootPom, Path appPom, Path repo, boolean offline) throws Exception {
        // the exclusion list of the app's sources doesn't change its dependencies
        String app = Files.readString(appPom).replaceAll("(?m)^\\s*<exclude>.*$", "");
        // The stamp name is the SHA-256 of the root POM followed by the app POM with its exclude
        // lines removed; if the stamp exists, an earlier run already finished for exactly these
        // POMs and nothing is resolved or fetched.
        Path stamp = repo.resolve(".aar-jarify").resolve(sha256(Files.readAllBytes(rootPom), app.getBytes(StandardCharsets.UTF_8)));
        if (Files.exists(stamp)) return;
        Path work = Files.createTempDirectory("jarify");
        // Each round lists the tree, fetches the AARs that still lack a jar and writes those jars;
        // the next round lists again because fetched AARs can bring in further dependencies. There
        // are nine rounds at most.
        for (int round = 1; round < 10; round++) {
            Path tree = work.resolve("tree.txt");
            List<String> cmd = mvn(repo, offline, "-f", appPom.toString(), "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree", "-DoutputFile=" + tree);
            // When dependency:tree fails, aar type markers are stripped from cached POMs and the
            // round is retried; if no POM was changed, a retry would fail the same way, so the
            // method throws instead.
            if (run(cmd) != 0) {
                if (stripAarTypes(repo) == 0) throw new IllegalStateException("dependency:tree failed");
                continue;
            }
            List<String[]> todo = new ArrayList<>();
            for (String line : Files.readAllLines(tree)) {
                // Removes the tree's drawing prefix of pipes, plus signs, backslashes, spaces and
                // dashes, so "|  +- g:a:aar:1.0:compile" becomes "g:a:aar:1.0:compile", which
                // splits into five parts with the version at index 3.
                String coord = line.replaceFirst("^[|+\\\\ -]*", "").trim();
                String[] p = coord.split(":");
                // Lines with fewer than five parts are not dependencies, for example the project's
                // own first line g:a:type:version.
                if (p.length < 5) continue;
                String g = p[0], art = p[1], type = p[2], v = p[p.length == 5 ? 3 : 4];
                if (p.length > 5) continue; // classified artifacts are jars
                Path dir = repo.resolve(g.replace('.', '/')).resolve(art).resolve(v);
                // A jar already in the version directory, whether it was published or written by
                // an earlier round, leaves nothing to do for that artifact.
                if (Files.exists(dir.resolve(art + "-" + v + ".jar"))) continue;
                Path pom = dir.resolve(art + "-" + v + ".pom");
                // An artifact listed under another type also counts as an AAR when its cached POM
                // declares aar packaging.
                boolean aar = type.equals("aar") || (Files.exists(pom) && Files.readString(pom).contains("<packaging>aar</packaging>"));
                if (aar) todo.add(new String[]{g, art, v});
            }
            System.out.println("[jarify] round " + round + ": " + todo.size() + " AARs to turn into jars");
            if (todo.isEmpty()) {
                Files.createDirectories(stamp.getParent());
                Files.writeString(stamp, "ok");
                return;
            }
            // one g:a per fetch: the tree may hold the same artifact as jar and as aar at two versions
            List<String[]> rest = new ArrayList<>(todo);
            while (!rest.isEmpty()) {
                Set<String> ga = new HashSet<>();
                StringBuilder deps = new StringBuilder();
                for (Iterator<String[]> it = rest.iterator(); it.hasNext(); ) {
                    String[] d = it.next();
                    if (!ga.add(d[0] + ":" + d[1])) continue;
                    it.remove();
                    // The wildcard exclusion makes the resolve download only the listed AAR
                    // itself; its own dependencies are picked up by the next round's tree.
                    deps.append("<dependency><groupId>").append(d[0]).append("</groupId><artifactId>").append(d[1])
                        .append("</artifactId><version>").append(d[2]).append("</version><type>aar</type>")
                        .append("<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>");
                }
                Path fetch = work.resolve("fetch-pom.xml");
                Files.writeString(fetch, "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>fetch</artifactId>"
                        + "<version>1</version><packaging>pom</packaging><dependencies>" + deps + "</dependencies></project>");
                // Resolving this throwaway pom-packaged project downloads every listed AAR into
                // the local repository; a failed resolve stops the whole build.
                if (run(mvn(repo, offline, "-f", fetch.toString(), "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve")) != 0)
                    throw new IllegalStateException("fetching AARs failed");
            }
            // Only after every batch has been fetched does each AAR of this round become a jar
            // next to it, so the next round's tree check skips it.
            for (String[] d : todo) {
                Path dir = repo.resolve(d[0].replace('.', '/')).resolve(d[1]).resolve(d[2]);
                String base = d[1] + "-" + d[2];
                writeJarFromAar(dir.resolve(base + ".aar"), dir.resolve(base + ".jar"));
                Path rr = dir.resolve("_remote.repositories");
                // Appends a line naming the new jar, with an empty repository id after the ">=",
                // to the _remote.repositories file in that version directory, creating the file if
                // it is absent.
                Files.writeString(rr, base + ".jar>=\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        }
        // Reached only when all nine rounds still found AARs to convert.
        throw new IllegalStateException("jarify did not settle");
    }

    /**
     * Builds a batch-mode, quiet Maven command against the given local repository, with -o added
     * when offline; the given args follow these options in order.
     */
    static List<String> mvn(Path repo, boolean offline, String... args) {
        List<String> cmd = new ArrayList<>(List.of("mvn", "-B", "-q", "-Dmaven.repo.local=" + repo));
        if (offline) cmd.add("-o");
        cmd.addAll(List.of(args));
        return cmd;
    }

    /**
     * Removes every aar type element from every POM under repo and deletes each edited POM's .sha1
     * file, whose checksum no longer matches the content. The count is kept in a one-element array
     * because the lambda cannot assign a local, and IOExceptions are rethrown unchecked for the
     * same reason; a result of zero tells jarify that a retry would change nothing.
     */
    static int stripAarTypes(Path repo) throws IOException {
        int[] n = {0};
        List<Path> poms;
        try (Stream<Path> s = Files.walk(repo)) { poms = s.filter(p -> p.toString().endsWith(".pom")).collect(Collectors.toList()); }
        {
            poms.forEach(p -> {
                try {
                    String t = Files.readString(p);
                    if (t.contains("<type>aar</type>")) {
                        Files.writeString(p, t.replace("<type>aar</type>", ""));
                        Path sha = Paths.get(p + ".sha1");
                        Files.deleteIfExists(sha);
                        n[0]++;
                    }
                } catch (IOException e) { throw new UncheckedIOException(e); }
            });
        }
        System.out.println("[jarify] removed <type>aar</type> from " + n[0] + " POMs");
        return n[0];
    }

    static void writeJarFromAar(Path aar, Path jar) throws IOException {
        Set<String> seen = new HashSet<>();
        // Writing to a .tmp file and moving it at the end keeps a half-written jar from appearing
        // under the final name, which jarify would then treat as done.
        Path tmp = Paths.get(jar + ".tmp");
        try (ZipFile z = new ZipFile(aar.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                if (!(n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))) continue;
                try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) {
                    for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                        if (c.isDirectory() || !seen.add(c.getName())) continue;
                        out.putNextEntry(new ZipEntry(c.getName()));
                        in.transferTo(out);
                        out.closeEntry();
                    }
                }
            }
            // An AAR with no classes gets one marker entry, because ZipOutputStream refuses to
            // close an archive with no entries and the jar must still exist so that jarify stops
            // listing it.
            if (seen.isEmpty()) { out.putNextEntry(new ZipEntry("META-INF/empty-aar")); out.closeEntry(); }
        }
        Files.move(tmp, jar, StandardCopyOption.REPLACE_EXISTING);
    }

    // ---------------------------------------------------------------- aapt
    static void aapt(Path app, Path res, Path manifest, String classpath) throws Exception {
        // All intermediate output of the aapt path goes under target/android in the app directory.
        Path out = app.resolve("target/android");
        Files.createDirectories(out);
        Set<String> frameworkAttrs = frameworkAttrs(out);
        List<Path> libDirs = new ArrayList<>();
        // Each classpath jar with an .aar of the same base name beside it is a converted library,
        // and its AAR is unpacked to aars/NAME; jars without one are skipped.
        for (String entry : classpath.split(File.pathSeparator)) {
            if (!entry.endsWith(".jar")) continue;
            Path aar = Paths.get(entry.substring(0, entry.length() - 4) + ".aar");
            if (!Files.exists(aar)) continue;
            String name = aar.getFileName().toString().replace(".aar", "");
            Path dir = out.resolve("aars").resolve(name);
            Path done = dir.resolve(".done");
            // The unpacked copy is reused only when .done holds exactly this key of RULES_VERSION,
            // framework path and AAR byte size.
            String key = RULES_VERSION + " " + FRAMEWORK + " " + Files.size(aar);
            if (!Files.exists(done) || !Files.readString(done).equals(key)) {
                // Clears the old copy first so that files from an earlier extraction cannot
                // linger.
                deleteTree(dir);
                extractAar(aar, dir);
                // Library resources are rewritten with library=true, which also drops directories
                // qualified above FRAMEWORK_API and renames android: attrs the framework lacks.
                if (Files.isDirectory(dir.resolve("res"))) rewriteRes(dir.resolve("res"), true, frameworkAttrs);
                // Written last, so an interrupted extraction leaves no matching key and is redone
                // on the next run.
                Files.writeString(done, key);
            }
            // libDirs keeps classpath order, which sets the order of the library -S options and of
            // manifest merging.
            libDirs.add(dir);
        }
        // the app's own resources, rewritten on a copy
        Path appRes = out.resolve("app-res");
        // The app's resource directory itself is never edited: a fresh copy is made on every run
        // and rewritten instead.
        deleteTree(appRes);
        if (Files.isDirectory(res)) copyTree(res, appRes);
        else Files.createDirectories(appRes);
        // With library=false no qualified directory is deleted, and android: attrs inside
        // styleables only lose their format.
        rewriteRes(appRes, false, frameworkAttrs);

        Path merged = out.resolve("AndroidManifest.xml");
        Files.writeString(merged, mergeManifest(Files.readString(manifest), libDirs));

        // aapt writes the resource package resources.ap_, R sources into aapt-r (created below,
        // before the run) and the symbol list R.txt into out; --auto-add-overlay lets resources
        // that exist only in the later -S directories be added.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "--min-sdk-version", "24", "--target-sdk-version", "34", "-M", merged.toString(), "-I", FRAMEWORK,
                "-F", out.resolve("resources.ap_").toString(), "-m", "-J", out.resolve("aapt-r").toString(), "--output-text-symbols", out.toString(),
                "-S", appRes.toString()));
        for (Path d : libDirs) if (Files.isDirectory(d.resolve("res"))) { cmd.add("-S"); cmd.add(d.resolve("res").toString()); }
        // Assets are taken from a directory named assets beside the res directory, when it exists.
        Path assets = res.getParent().resolve("assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Files.createDirectories(out.resolve("aapt-r"));
        // Saves the exact command line so that a failed link can be rerun by hand.
        Files.writeString(out.resolve("aapt-command.txt"), String.join(" ", cmd));
        if (run(cmd) != 0) throw new IllegalStateException("aapt failed: see target/android/aapt-command.txt");

        // R.java comes from R.txt rather than from aapt's -J output, so each library package also
        // gets an R class holding the ids of this final link.
        writeR(app.resolve("target/generated-sources/r"), out.resolve("R.txt"), libDirs);

        // Points test code at the merged manifest, the resource package and the first own package
        // through a properties file on the generated test resources path.
        Path cfg = app.resolve("target/generated-test-resources/android/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + merged.toAbsolutePath() + "\n"
                + "android_resource_apk=" + out.resolve("resources.ap_").toAbsolutePath() + "\n"
                + "android_custom_package=" + OWN_PACKAGES[0] + "\n");
    }

    /**
     * Collects the names of the attrs the framework defines from the spec resource lines of aapt's
     * resource dump; the names are cached in framework-attrs.txt, which is reused for as long as
     * it exists.
     */
    static Set<String> frameworkAttrs(Path out) throws Exception {
        Path cache = out.resolve("framework-attrs.txt");
        if (!Files.exists(cache)) {
            Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
            String dump = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IllegalStateException("aapt dump resources failed:\n" + dump);
            Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\w+)").matcher(dump);
            StringBuilder sb = new StringBuilder();
            while (m.find()) sb.append(m.group(1)).append('\n');
            Files.writeString(cache, sb.toString());
        }
        return new HashSet<>(Files.readAllLines(cache));
    }

    /**
     * Extracts only res/, the manifest and R.txt; the final createDirectories makes the target
     * exist even for an AAR with none of them, so that .done can be written there.
     */
    static void extractAar(Path aar, Path dir) throws IOException {
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                if (e.isDirectory() || !(n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt"))) continue;
                Path t = dir.resolve(n);
                Files.createDirectories(t.getParent());
                try (InputStream in = z.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
            }
        }
        Files.createDirectories(dir);
    }

    /**
     * Matches a -vN API qualifier at the end of a directory name or before a further qualifier:
     * values-v31 and values-night-v31 both give 31.
     */
    static final Pattern QUALIFIER_V = Pattern.compile("-v(\\d+)(?=$|-)");

    /** Rewrites resources that only aapt2 accepts into forms that aapt (1) takes. */
    static void rewriteRes(Path res, boolean library, Set<String> frameworkAttrs) throws IOException {
        if (library) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(res)) {
                for (Path d : ds) {
                    Matcher m = QUALIFIER_V.matcher(d.getFileName().toString());
                    if (m.find() && Integer.parseInt(m.group(1)) > FRAMEWORK_API) deleteTree(d);
                }
            }
        }
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) { xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        // Macros are gathered from every file before any file is rewritten, so a reference
        // resolves whichever file defines it; a name defined twice keeps the last definition read.
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
        for (Path p : xmls) {
            Matcher m = macro.matcher(Files.readString(p));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        Set<String> ids = new TreeSet<>();
        Pattern newId = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
        Pattern styleable = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
        Pattern attr = Pattern.compile("<attr\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);
        for (Path p : xmls) {
            String t = Files.readString(p), o = t;
            // Both the self-closing and the empty-body form of an id element become an item of
            // type id.
            t = t.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
            t = t.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item name=\"$1\" type=\"id\"/>");
            // Macro definitions are removed, then references are inlined only where a less-than
            // sign or a double quote follows them, that is, in element text or at the end of an
            // attribute value.
            t = macro.matcher(t).replaceAll("");
            for (Map.Entry<String, String> e : macros.entrySet())
                t = t.replace("@macro/" + e.getKey() + "<", resolveMacro(e.getValue(), macros) + "<")
                     .replace("@macro/" + e.getKey() + "\"", resolveMacro(e.getValue(), macros) + "\"");
            // A dimen whose body is a percentage, such as 50%p, becomes an item of type dimen with
            // format fraction and the same body.
            t = t.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([-0-9.]+%p?)</dimen>",
                    "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            // Inside each declare-styleable, an attr whose name was already seen is removed,
            // keeping the first.
            Matcher sm = styleable.matcher(t);
            StringBuilder sb = new StringBuilder();
            while (sm.find()) {
                Set<String> names = new HashSet<>();
                Matcher am = attr.matcher(sm.group(2));
                StringBuilder body = new StringBuilder();
                while (am.find()) {
                    String name = am.group(1), a = am.group();
                    if (!names.add(name)) { am.appendReplacement(body, ""); continue; }
                    // In a library, an android: attr that the framework lacks is replaced by a
                    // local attr accepting every format, so android:foo becomes android_foo; in
                    // every other case only its format attribute is removed.
                    if (name.startsWith("android:")) {
                        String bare = name.substring(8);
                        if (library && !frameworkAttrs.contains(bare))
                            a = "<attr name=\"android_" + bare + "\" format=\"reference|color|dimension|float|integer|string|boolean|enum|flags\"/>";
                        else a = a.replaceAll("\\s+format=\"[^\"]*\"", "");
                    }
                    // quoteReplacement keeps dollar signs and backslashes in the attr text
                    // literal.
                    am.appendReplacement(body, Matcher.quoteReplacement(a));
                }
                am.appendTail(body);
                sm.appendReplacement(sb, Matcher.quoteReplacement(sm.group(1) + body + sm.group(3)));
            }
            sm.appendTail(sb);
            t = sb.toString();
            // Ids are collected after the rewriting, so they are read from the final text.
            Matcher im = newId.matcher(t);
            while (im.find()) ids.add(im.group(1));
            // Only files whose text changed are written back.
            if (!t.equals(o)) Files.writeString(p, t);
        }
        // Every id created with @+id in any file is declared once, in sorted order, in
        // values/aapt1_ids.xml; the file is written only when at least one such id exists.
        if (!ids.isEmpty()) {
            Path values = res.resolve("values");
            Files.createDirectories(values);
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (String id : ids) sb.append("  <item name=\"").append(id).append("\" type=\"id\"/>\n");
            Files.writeString(values.resolve("aapt1_ids.xml"), sb.append("</resources>\n").toString());
        }
    }

    static String resolveMacro(String v, Map<String, String> macros) {
        for (int i = 0; i < 5 && v.startsWith("@macro/"); i++) v = macros.getOrDefault(v.substring(7), v);
        return v;
    }

    static String mergeManifest(String app, List<Path> libDirs) throws IOException {
        StringBuilder acts = new StringBuilder();
        // The activity pattern also matches activity-alias elements, because a word boundary falls
        // before the dash, so they are skipped just below.
        Pattern act = Pattern.compile("<activity\\b[^>]*?/>|<activity\\b[^>]*[^/]>.*?</activity>", Pattern.DOTALL);
        for (Path d : libDirs) {
            Path m = d.resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            String t = Files.readString(m);
            // The library's package, or an empty string when its manifest has none; it expands
            // relative activity names.
            String pkg = matchOr(t, "package=\"([^\"]+)\"", "");
            Matcher am = act.matcher(t);
            while (am.find()) {
                String a = am.group();
                if (a.contains("<activity-alias")) continue;
                // Puts the first own package in place of the applicationId placeholder and drops
                // tools: attributes, then turns a name like .Foo into the library package followed
                // by .Foo.
                a = a.replace("${applicationId}", OWN_PACKAGES[0]).replaceAll("\\s+tools:[A-Za-z]+=\"[^\"]*\"", "");
                a = a.replaceAll("android:name=\"\\.", "android:name=\"" + pkg + ".");
                String name = matchOr(a, "android:name=\"([^\"]+)\"", "");
                // An activity whose name already appears in double quotes anywhere in the app
                // manifest is left out, so the app's own declaration wins.
                if (app.contains("\"" + name + "\"")) continue;
                acts.append("        ").append(a).append('\n');
            }
        }
        // The activities are inserted just before the closing application tag; with no such tag
        // the app manifest is returned unchanged.
        return app.replace("</application>", acts + "    </application>");
    }

    /**
     * Returns the first group of the first match, or def when nothing matches; the pattern is
     * compiled on every call.
     */
    static String matchOr(String t, String re, String def) {
        Matcher m = Pattern.compile(re).matcher(t);
        return m.find() ? m.group(1) : def;
    }

    /** Writes R.java for the app's packages (every symbol) and for each library (the symbols of its R.txt). */
    static void writeR(Path gen, Path rTxt, List<Path> libDirs) throws IOException {
        // Old sources are deleted first, so R classes of libraries no longer on the classpath
        // disappear.
        deleteTree(gen);
        Map<String, Map<String, String>> table = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // A line such as "int string app_name 0x7f010000" splits into type string, name
            // app_name and value, giving the declaration "int app_name = 0x7f010000"; lines with
            // fewer than four parts are skipped.
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            // An int[] value keeps its braces with a space added after the opening one.
            String decl = p[0].equals("int[]") ? "int[] " + p[2] + " = " + p[3].replace("{", "{ ").trim() : "int " + p[2] + " = " + p[3];
            table.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], decl);
        }
        // The own packages get every symbol because wanted is null.
        for (String pkg : OWN_PACKAGES) writeRClass(gen, pkg, table, null);
        // A library whose package matches an own package or an earlier library is skipped, so the
        // first one keeps its R class.
        Set<String> done = new HashSet<>(Arrays.asList(OWN_PACKAGES));
        for (Path d : libDirs) {
            Path m = d.resolve("AndroidManifest.xml"), r = d.resolve("R.txt");
            if (!Files.exists(m) || !Files.exists(r)) continue;
            String pkg = matchOr(Files.readString(m), "package=\"([^\"]+)\"", "");
            if (pkg.isEmpty() || !done.add(pkg)) continue;
            Set<String> wanted = new HashSet<>();
            // Each library's R.txt only chooses which type/name pairs to emit; the values always
            // come from the app's R.txt.
            for (String line : Files.readAllLines(r)) {
                String[] p = line.split(" ", 4);
                if (p.length >= 3) wanted.add(p[1] + "/" + p[2]);
            }
            writeRClass(gen, pkg, table, wanted);
        }
    }

    /**
     * One nested class per resource type in sorted order, left out entirely when none of its
     * symbols is wanted.
     */
    static void writeRClass(Path gen, String pkg, Map<String, Map<String, String>> table, Set<String> wanted) throws IOException {
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Map<String, String>> type : table.entrySet()) {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : type.getValue().entrySet())
                if (wanted == null || wanted.contains(type.getKey() + "/" + e.getKey()))
                    body.append("    public static final ").append(e.getValue()).append(";\n");
            if (body.length() > 0)
                sb.append("  public static final class ").append(type.getKey()).append(" {\n").append(body).append("  }\n");
        }
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb.append("}\n").toString());
    }

    // ---------------------------------------------------------------- helpers
    static int run(List<String> cmd) throws Exception {
        // Runs the command with this process's standard streams, waits for it and returns its exit
        // code.
        return new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }

    /**
     * Hashes the parts as one concatenated byte sequence and returns 64 lowercase hex digits.
     */
    static String sha256(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (byte[] b : parts) md.update(b);
        return HexFormat.of().formatHex(md.digest());
    }

    /**
     * Deleting in reverse path order removes children before their parents; a missing path is a
     * no-op.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }

    /**
     * Files.walk visits a directory before its contents, so each target directory exists before
     * files are copied into it.
     */
    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
