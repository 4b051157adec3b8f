/*
 * Turns Android library archives into build inputs and then runs aapt once over the app and all
 * the libraries. main unpacks each archive into a work folder and pulls the class files out of its
 * jars. It copies each library's res folder through fixRes, then runs aapt over the app's and the
 * libraries' resource folders together. The merged symbol table that aapt writes is read back with
 * readSymbols. writeR uses it to emit one R class per library package, holding only the names that
 * library's own R.txt lists but with the final merged values.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build helper (JDK only, run by the pom in generate-sources).
 * Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}: their classes go to
 * target/classes (test-only AARs to target/test-classes); then runs aapt over the app's res and the AARs' res,
 * making the app's R, target/resources.ap_ and an R class for each library package with its own symbols.
 * Arguments: targetDir srcMainDir frameworkApk
 */
public class AarHelper {
	/**
	 * Set from the first argument before anything else runs; every other output path in main is
	 * resolved under it.
	 */
	static Path target;

	public static void main(String[] args) throws Exception {
		target = Paths.get(args[0]);
		Path srcMain = Paths.get(args[1]);
		String framework = args[2];
		Path work = target.resolve("aar-work");
		Path gen = target.resolve("generated-sources/r");
		Path classes = target.resolve("classes");
		Path testClasses = target.resolve("test-classes");
		Files.createDirectories(classes);
		Files.createDirectories(testClasses);

		// Archives come in sorted file-name order, so the -S folders handed to aapt keep the same
		// order from run to run; a missing folder gives an empty list.
		List<Path> mainAars = list(target.resolve("aar/main"));
		// File names of the main archives, so that a test archive that is also a main dependency
		// is skipped: its classes already sit in target/classes.
		Set<String> mainNames = new HashSet<>();
		for (Path p : mainAars) mainNames.add(p.getFileName().toString());
		List<Path> resDirs = new ArrayList<>();
		// Maps a library package to its R.txt, sorted so R classes are written in package order; a
		// later archive with the same package replaces the earlier R.txt.
		Map<String, Path> libPackages = new TreeMap<>();
		for (Path aar : mainAars) {
			Path dir = unpack(aar, work);
			copyClasses(dir, classes);
			Path res = dir.resolve("res");
			// A missing or empty res folder is left out, so aapt never gets an empty -S folder;
			// each library copy goes under res-fixed/<unpacked folder name> with no extra id
			// declarations.
			if (Files.isDirectory(res) && list(res).size() > 0) resDirs.add(fixRes(res, work.resolve("res-fixed").resolve(dir.getFileName()), false));
			Path rtxt = dir.resolve("R.txt");
			String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
			// A library whose manifest has no package attribute, or whose R.txt is empty, gets no
			// R class of its own.
			if (pkg != null && Files.exists(rtxt) && Files.size(rtxt) > 0) libPackages.put(pkg, rtxt);
		}
		for (Path aar : list(target.resolve("aar/test"))) {
			if (mainNames.contains(aar.getFileName().toString())) continue;
			copyClasses(unpack(aar, work), testClasses);
		}

		// The app's res gets declareIds true, which adds a values file declaring each @+id its
		// files create that no values file declares yet.
		Path appRes = fixRes(srcMain.resolve("res"), work.resolve("res-fixed/app"), true);
		// Old generated sources are removed so that an R class for a library no longer present
		// does not linger.
		deleteTree(gen);
		Files.createDirectories(gen);
		// -m writes R.java under package folders in the -J directory, --auto-add-overlay lets the
		// library folders after the app's add resources the app lacks, and -I points at the
		// framework apk from the third argument.
		List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
				"-M", srcMain.resolve("AndroidManifest.xml").toString(), "-I", framework,
				"-S", appRes.toString()));
		for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
		Path assets = srcMain.resolve("assets");
		if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
		// --output-text-symbols writes the merged table as R.txt into the work folder, which is
		// read back below; -F writes the packaged resources.
		cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", work.toString(),
				"-F", target.resolve("resources.ap_").toString()));
		// aapt is found through the PATH and its output goes to this process's console; a non-zero
		// exit throws before any library R class is written.
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

		// The merged values are the ones every generated R uses; a library's own R.txt only
		// decides which names it gets, and its recorded values are never used.
		Map<String, String> merged = readSymbols(work.resolve("R.txt"));
		String appPkg = manifestPackage(srcMain.resolve("AndroidManifest.xml"));
		for (Map.Entry<String, Path> e : libPackages.entrySet()) {
			// The app's R already comes from aapt through -J, and a library with the app's package
			// would overwrite it.
			if (e.getKey().equals(appPkg)) continue;
			writeR(e.getKey(), readSymbols(e.getValue()).keySet(), merged, gen);
		}
		// The app's own library packages share the app's resources.
		for (String pkg : List.of("com.milalia.eptt.android.res", "com.milalia.eptt.android.common"))
			writeR(pkg, merged.keySet(), merged, gen);
	}

	static List<Path> list(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) return List.of();
		// The stream is closed by the try; its result is copied into a mutable list so that it can
		// be sorted.
		try (var s = Files.list(dir)) { List<Path> l = new ArrayList<>(s.toList()); Collections.sort(l); return l; }
	}

	static Path unpack(Path aar, Path work) throws IOException {
		// Only a trailing .aar is stripped, e.g. lib-1.0.aar unpacks to aar-work/lib-1.0, which is
		// cleared first so no files from an earlier run remain.
		String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
		Path dir = work.resolve(name);
		deleteTree(dir);
		// Every entry is taken; unzip closes the stream when done.
		unzip(Files.newInputStream(aar), dir, n -> true);
		return dir;
	}

	static void copyClasses(Path dir, Path out) throws IOException {
		List<Path> jars = new ArrayList<>();
		// classes.jar and every jar under libs/ go into one output tree; a class found in more
		// than one jar keeps the last copy, and files under libs/ without a .jar ending are
		// ignored.
		if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
		jars.addAll(list(dir.resolve("libs")));
		for (Path j : jars)
			if (j.toString().endsWith(".jar"))
				unzip(Files.newInputStream(j), out, n -> n.endsWith(".class") && !n.startsWith("META-INF/"));
	}

	interface Filter { boolean take(String name); }

	/**
	 * Entries are streamed straight from the archive: Files.copy reads the current entry up to its
	 * end, so whole files are never held in memory.
	 */
	static void unzip(InputStream in, Path out, Filter f) throws IOException {
		try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in))) {
			for (ZipEntry e; (e = z.getNextEntry()) != null;) {
				if (e.isDirectory() || !f.take(e.getName())) continue;
				Path t = out.resolve(e.getName()).normalize();
				// An entry whose normalized path leaves out, such as ../x.class, is skipped rather
				// than written.
				if (!t.startsWith(out)) continue;
				Files.createDirectories(t.getParent());
				// Later jars overwrite classes of the same name written by earlier ones.
				Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	static void deleteTree(Path p) throws IOException {
		if (!Files.exists(p)) return;
		try (var s = Files.walk(p)) {
			// Reverse path order puts children before their parents, so each directory is already
			// empty when it is deleted.
			for (Path x : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(x);
		}
	}

	static String manifestPackage(Path manifest) throws IOException {
		if (!Files.exists(manifest)) return null;
		// A plain text search: the first package="..." anywhere in the file wins, and a file
		// without one gives null.
		Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
		return m.find() ? m.group(1) : null;
	}

	/** Copies a res folder, rewriting what aapt v1 can't read. */
	static Path fixRes(Path res, Path out, boolean declareIds) throws IOException {
		// out is cleared first, so the plain Files.copy below never meets an existing file.
		deleteTree(out);
		Set<String> ids = new TreeSet<>();
		// Created ids are gathered from every XML file, values files included, before any
		// rewriting.
		Pattern plusId = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
		// Ids a values file declares already are not declared twice (aapt rejects that).
		Set<String> declared = new HashSet<>();
		// Matches both the <item type="id" name="x" form and the <id name="x" form, so an id
		// declared either way counts.
		Pattern declaredId = Pattern.compile("<(?:item\\s+type=\"id\"\\s+|id\\s+)name=\"([^\"]+)\"");
		try (var s = Files.walk(res)) {
			for (Path f : s.toList()) {
				// Files.walk lists a directory before its contents, so the target's parent already
				// exists when a file is written.
				Path t = out.resolve(res.relativize(f).toString());
				if (Files.isDirectory(f)) { Files.createDirectories(t); continue; }
				// Non-XML files such as images are copied unchanged.
				if (!f.toString().endsWith(".xml")) { Files.copy(f, t); continue; }
				String x = Files.readString(f);
				Matcher m = plusId.matcher(x);
				while (m.find()) ids.add(m.group(1));
				m = declaredId.matcher(x);
				while (m.find()) declared.add(m.group(1));
				// <id name="x"/> becomes <item type="id" name="x"/>, the form aapt v1 reads.
				x = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
				// Android-namespace attributes lose their format on either side of the name, e.g.
				// <attr name="android:text" format="string"/> becomes <attr name="android:text"/>.
				x = x.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
						.replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
				// Every @id/ reference becomes @+id/, so it compiles even before the file that
				// creates the id; @id/android:list then goes to @+id/android:list and finally to
				// @android:id/list.
				x = x.replace("@id/", "@+id/").replace("@+id/android:", "@android:id/");
				Files.writeString(t, x);
			}
		}
		// Library copies stop here; only the app gets the extra id declarations.
		if (!declareIds) return out;
		// Every id a layout creates is declared once in values, so public.xml may pin it.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		// Ids some values file already declares are dropped; the TreeSet keeps each remaining id
		// once and in sorted order.
		ids.removeAll(declared);
		for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
		sb.append("</resources>\n");
		Files.createDirectories(out.resolve("values"));
		Files.writeString(out.resolve("values/zz_layout_ids.xml"), sb.toString());
		return out;
	}

	/** R.txt lines: "int attr name 0x7f010000" or "int[] styleable Name { 0x.., 0x.. }"; key "type name". */
	static Map<String, String> readSymbols(Path rtxt) throws IOException {
		Map<String, String> m = new LinkedHashMap<>();
		for (String line : Files.readAllLines(rtxt)) {
			// At most four fields keep an array value whole with its spaces, e.g. "int[] styleable
			// Bar { 0x1, 0x2 }" gives key "int[] styleable Bar" and value "{ 0x1, 0x2 }"; blank
			// and short lines are skipped.
			String[] p = line.trim().split("\\s+", 4);
			if (p.length < 4) continue;
			// A repeated key replaces the value but keeps its first position.
			m.put(p[0] + " " + p[1] + " " + p[2], p[3]);
		}
		return m;
	}

	static void writeR(String pkg, Collection<String> keys, Map<String, String> merged, Path gen) throws IOException {
		// Fields are grouped by resource class into nested classes, sorted by class name.
		Map<String, StringBuilder> byType = new TreeMap<>();
		for (String k : keys) {
			String v = merged.get(k);
			// A name that the library lists but the merged table lacks gets no field.
			if (v == null) continue;
			// Keys are built from three fields without spaces, so the parts are type, resource
			// class and name.
			String[] p = k.split(" ");
			// e.g. key "int[] styleable Bar" with value "{ }" gives the field "public static final
			// int[] Bar = {};".
			byType.computeIfAbsent(p[1], t -> new StringBuilder())
					.append("    public static final ").append(p[0]).append(' ').append(p[2]).append(" = ")
					.append(v.replace("{ }", "{}")).append(";\n");
		}
		StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
		for (Map.Entry<String, StringBuilder> e : byType.entrySet())
			sb.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
		sb.append("}\n");
		// The path follows the package, e.g. a.b.c writes gen/a/b/c/R.java.
		Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
		Files.createDirectories(f.getParent());
		Files.writeString(f, sb.toString());
	}
}
