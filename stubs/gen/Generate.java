// Generator of the stand-ins for the protocol library's versioned packages (not served by any registry).
// The build runs it before compiling (pom.xml, exec-maven-plugin):
//     java stubs/gen/Generate.java stubs/eras target/generated-sources/stubs
// It reads one declaration file per era (stubs/eras/*.txt) and writes one Java source per declared class and
// version. The declaration format:
//
//   # comment (whole lines only)
//   versions v1_7:4 v1_7_7:5            the versions of the era, each with its protocol number
//   root com.github.steveice10.mc.$V.protocol     the package root; $V is the version
//   import Name=fully.qualified.Name     a simple type name the declarations may use (java.util, adventure,
//                                        OpenNBT, auth, common and the network Packet are known already)
//   codec                                writes codec.MinecraftCodec with CODEC.getProtocolVersion()
//   protocol {{ ... }}                   Java members added to the version's MinecraftProtocol
//   class a.b.Name(Type field, Type2 other()) [extends X] [implements Y, Z] [{{ ... }}]
//   enum a.b.Name { A, B, C } [{{ ... }}]
//   interface a.b.Name [extends X] {{ ... }}
//
// A line may start with a filter: [v1_7 v1_8] keeps it for those versions only, [!v1_7] drops it for them.
// Lower-case segments of a path are packages, the first upper-case one the class, the next ones nested classes.
// A class gets one constructor taking every field in order and a getter per field: getField(), or isField() for
// a boolean named isField; a field written name() also gets the record-style accessor name(). Classes whose
// name ends in "Packet" implement the network Packet, the others java.io.Serializable. Between {{ and }} (on one
// line or over several) stands plain Java, copied into the class body; $V, $P and $ROOT there become the
// version, its protocol number and its package root. Every version's MinecraftProtocol is written too: it
// extends MinecraftPacketProtocol and has the constructors (String username) and (GameProfile, String token).

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class Generate {
    static final String PACKET = "org.geysermc.mcprotocollib.network.packet.Packet";
    static final String[] KNOWN = {
        "java.util.List", "java.util.Map", "java.util.Set", "java.util.UUID", "java.util.BitSet",
        "java.util.Optional", "java.util.OptionalInt", "java.util.EnumSet",
        "net.kyori.adventure.text.Component", "net.kyori.adventure.key.Key", "net.kyori.adventure.text.format.Style",
        "com.github.steveice10.opennbt.common.tag.builtin.Tag",
        "com.github.steveice10.opennbt.common.tag.builtin.CompoundTag",
        "com.github.steveice10.mc.auth.data.GameProfile", "com.github.steveice10.mc.common.Mod",
        "org.cloudburstmc.nbt.NbtMap", PACKET,
    };

    record Decl(String kind, String path, String fields, String ext, String impl, String consts, String raw) {}

    static class Era {
        String file;
        Map<String, Integer> versions = new LinkedHashMap<>();
        String root;
        Map<String, String> imports = new LinkedHashMap<>();
        List<Map.Entry<String, Object>> items = new ArrayList<>(); // filter -> Decl | "codec" | protocol raw
    }

    public static void main(String[] args) throws IOException {
        Path in = Path.of(args[0]), out = Path.of(args[1]);
        if (Files.exists(out)) {
            try (Stream<Path> s = Files.walk(out)) {
                for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        int count = 0;
        List<Path> files;
        try (Stream<Path> s = Files.list(in)) {
            files = s.filter(p -> p.toString().endsWith(".txt")).sorted().toList();
        }
        for (Path f : files) {
            Era era = parse(f);
            for (Map.Entry<String, Integer> v : era.versions.entrySet()) count += write(era, v.getKey(), v.getValue(), out);
        }
        System.out.println("Generate: " + count + " stand-in classes from " + files.size() + " era files");
    }

    static Era parse(Path f) throws IOException {
        Era era = new Era();
        era.file = f.getFileName().toString();
        for (String k : KNOWN) era.imports.put(k.substring(k.lastIndexOf('.') + 1), k);
        List<String> lines = Files.readAllLines(f);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String raw = null;
            int open = line.indexOf("{{");
            if (open >= 0) {
                String rest = line.substring(open + 2);
                line = line.substring(0, open).strip();
                int close = rest.lastIndexOf("}}");
                if (close >= 0) {
                    raw = rest.substring(0, close);
                } else {
                    StringBuilder b = new StringBuilder(rest).append('\n');
                    while (!lines.get(++i).strip().equals("}}")) b.append(lines.get(i)).append('\n');
                    raw = b.toString();
                }
            }
            String filter = "";
            if (line.startsWith("[")) {
                filter = line.substring(1, line.indexOf(']')).strip();
                line = line.substring(line.indexOf(']') + 1).strip();
            }
            String word = line.split("\\s+", 2)[0];
            String rest = line.substring(word.length()).strip();
            switch (word) {
                case "versions" -> {
                    for (String v : rest.split("\\s+")) {
                        String[] p = v.split(":");
                        era.versions.put(p[0], Integer.parseInt(p[1]));
                    }
                }
                case "root" -> era.root = rest;
                case "import" -> {
                    String[] p = rest.split("=");
                    String fq = p[p.length - 1].strip();
                    era.imports.put(p.length > 1 ? p[0].strip() : fq.substring(fq.lastIndexOf('.') + 1), fq);
                }
                case "codec" -> era.items.add(Map.entry(filter, "codec"));
                case "protocol" -> era.items.add(Map.entry(filter, new Decl("protocol", "MinecraftProtocol", "", "", "", "", raw)));
                case "class", "enum", "interface" -> era.items.add(Map.entry(filter, decl(word, rest, raw, era.file)));
                default -> throw new IllegalArgumentException(era.file + ":" + (i + 1) + ": unknown line: " + line);
            }
        }
        if (era.root == null || era.versions.isEmpty())
            throw new IllegalArgumentException(era.file + ": needs 'versions' and 'root'");
        return era;
    }

    static final Pattern DECL = Pattern.compile(
        "([\\w.]+)\\s*(?:\\((.*)\\))?\\s*(?:\\{(.*)\\})?\\s*(?:extends\\s+([\\w.<>, ]+?))?\\s*(?:implements\\s+(.+))?");

    static Decl decl(String kind, String text, String raw, String file) {
        Matcher m = DECL.matcher(text);
        if (!m.matches()) throw new IllegalArgumentException(file + ": cannot read: " + kind + " " + text);
        return new Decl(kind, m.group(1), m.group(2) == null ? "" : m.group(2), m.group(4), m.group(5),
            m.group(3), raw);
    }

    static boolean applies(String filter, String version) {
        if (filter.isEmpty()) return true;
        boolean negative = filter.startsWith("!");
        List<String> names = List.of((negative ? filter.substring(1) : filter).split("\\s+"));
        return names.contains(version) != negative;
    }

    /** A node of the class tree of one version: a top-level class with its nested ones. */
    static class Node {
        Decl decl;
        Map<String, Node> nested = new LinkedHashMap<>();
    }

    static int write(Era era, String version, int protocol, Path out) throws IOException {
        String root = era.root.replace("$V", version);
        Map<String, Node> tops = new LinkedHashMap<>(); // fq name of the top class -> node
        StringBuilder protocolRaw = new StringBuilder();
        boolean codec = false;
        for (Map.Entry<String, Object> item : era.items) {
            if (!applies(item.getKey(), version)) continue;
            if (item.getValue().equals("codec")) { codec = true; continue; }
            Decl d = (Decl) item.getValue();
            if (d.kind.equals("protocol")) { protocolRaw.append(d.raw).append('\n'); continue; }
            String[] segs = d.path.split("\\.");
            int first = 0;
            while (!Character.isUpperCase(segs[first].charAt(0))) first++;
            String top = root + "." + String.join(".", List.of(segs).subList(0, first + 1));
            Node node = tops.computeIfAbsent(top, k -> new Node());
            for (int s = first + 1; s < segs.length; s++) node = node.nested.computeIfAbsent(segs[s], k -> new Node());
            if (node.decl != null) throw new IllegalArgumentException(era.file + ": " + version + ": twice: " + d.path);
            node.decl = d;
        }
        // Imports: every top-level class of this version, then the era's names, wherever the simple name is unique.
        Map<String, List<String>> bySimple = new LinkedHashMap<>();
        for (String fq : tops.keySet()) bySimple.computeIfAbsent(simple(fq), k -> new ArrayList<>()).add(fq);
        List<String> imports = new ArrayList<>();
        for (List<String> l : bySimple.values()) if (l.size() == 1) imports.add(l.get(0));
        for (Map.Entry<String, String> e : era.imports.entrySet())
            if (!bySimple.containsKey(e.getKey()) && !e.getKey().equals("MinecraftProtocol")) imports.add(e.getValue());

        int count = 0;
        for (Map.Entry<String, Node> e : tops.entrySet()) {
            String fq = e.getKey();
            if (e.getValue().decl == null) throw new IllegalArgumentException(era.file + ": " + version + ": nested in undeclared " + fq);
            String pkg = fq.substring(0, fq.lastIndexOf('.'));
            StringBuilder b = header(era, pkg, imports, simple(fq));
            classText(b, e.getValue().decl, simple(fq), e.getValue(), "", true);
            emit(out, fq, subst(b.toString(), version, protocol, root));
            count++;
        }
        StringBuilder b = header(era, root, imports, "MinecraftProtocol");
        b.append("public class MinecraftProtocol extends com.github.steveice10.mc.common.MinecraftPacketProtocol {\n")
            .append("    public MinecraftProtocol(String username) {\n        super($P, username);\n    }\n\n")
            .append("    public MinecraftProtocol(GameProfile profile, String accessToken) {\n")
            .append("        super($P, profile, accessToken);\n    }\n").append(protocolRaw).append("}\n");
        emit(out, root + ".MinecraftProtocol", subst(b.toString(), version, protocol, root));
        count++;
        if (codec) {
            b = header(era, root + ".codec", List.of(), "MinecraftCodec");
            b.append("public final class MinecraftCodec {\n")
                .append("    public static final MinecraftCodec CODEC = new MinecraftCodec();\n\n")
                .append("    public int getProtocolVersion() {\n        return $P;\n    }\n}\n");
            emit(out, root + ".codec.MinecraftCodec", subst(b.toString(), version, protocol, root));
            count++;
        }
        return count;
    }

    static StringBuilder header(Era era, String pkg, List<String> imports, String self) {
        StringBuilder b = new StringBuilder("// Generated by stubs/gen/Generate.java from stubs/eras/" + era.file
            + ": stand-in for the protocol library's class of that name (not served by any registry).\n");
        b.append("package ").append(pkg).append(";\n\n");
        for (String i : imports)
            if (!simple(i).equals(self) && !i.substring(0, i.lastIndexOf('.')).equals(pkg)) b.append("import ").append(i).append(";\n");
        return b.append('\n');
    }

    static void classText(StringBuilder b, Decl d, String name, Node node, String indent, boolean top) {
        String mod = top ? "public " : "public static ";
        switch (d.kind) {
            case "enum" -> {
                b.append(indent).append("public enum ").append(name);
                if (d.impl != null) b.append(" implements ").append(d.impl);
                b.append(" {\n").append(indent).append("    ").append(d.consts == null ? "" : d.consts.strip()).append(";\n");
            }
            case "interface" -> {
                b.append(indent).append("public interface ").append(name);
                if (d.ext != null) b.append(" extends ").append(d.ext);
                b.append(" {\n");
            }
            default -> {
                b.append(indent).append(mod).append("class ").append(name);
                if (d.ext != null) b.append(" extends ").append(d.ext);
                b.append(" implements ").append(name.endsWith("Packet") ? "Packet" : "java.io.Serializable");
                if (d.impl != null) b.append(", ").append(d.impl);
                b.append(" {\n");
                fields(b, d.fields, name, indent + "    ");
            }
        }
        if (d.raw != null) {
            List<String> lines = d.raw.strip().isEmpty() ? List.of() : List.of(d.raw.split("\n"));
            int cut = lines.stream().filter(l -> !l.isBlank()).mapToInt(l -> l.length() - l.stripLeading().length()).min().orElse(0);
            for (String l : lines) if (!l.isBlank()) b.append(indent).append("    ").append(l.substring(cut)).append('\n');
        }
        for (Map.Entry<String, Node> n : node.nested.entrySet()) {
            b.append('\n');
            classText(b, n.getValue().decl, n.getKey(), n.getValue(), indent + "    ", false);
        }
        b.append(indent).append("}\n");
    }

    static void fields(StringBuilder b, String spec, String cls, String in) {
        List<String[]> fs = new ArrayList<>(); // type, name, record-style
        for (String f : splitTop(spec)) {
            f = f.strip();
            if (f.isEmpty()) continue;
            int sp = f.lastIndexOf(' ');
            String type = f.substring(0, sp).strip(), name = f.substring(sp + 1);
            boolean rec = name.endsWith("()");
            fs.add(new String[]{type, rec ? name.substring(0, name.length() - 2) : name, rec ? "y" : ""});
        }
        for (String[] f : fs) b.append(in).append("private ").append(f[0]).append(' ').append(f[1]).append(";\n");
        if (!fs.isEmpty()) b.append('\n');
        b.append(in).append("public ").append(cls).append('(');
        for (int i = 0; i < fs.size(); i++) b.append(i > 0 ? ", " : "").append(fs.get(i)[0]).append(' ').append(fs.get(i)[1]);
        b.append(") {\n");
        for (String[] f : fs) b.append(in).append("    this.").append(f[1]).append(" = ").append(f[1]).append(";\n");
        b.append(in).append("}\n");
        for (String[] f : fs) {
            String n = f[1];
            boolean isName = f[0].equals("boolean") && n.length() > 2 && n.startsWith("is") && Character.isUpperCase(n.charAt(2));
            String getter = isName ? n : "get" + Character.toUpperCase(n.charAt(0)) + n.substring(1);
            b.append('\n').append(in).append("public ").append(f[0]).append(' ').append(getter).append("() {\n")
                .append(in).append("    return ").append(n).append(";\n").append(in).append("}\n");
            if (!f[2].isEmpty())
                b.append('\n').append(in).append("public ").append(f[0]).append(' ').append(n).append("() {\n")
                    .append(in).append("    return ").append(n).append(";\n").append(in).append("}\n");
        }
    }

    static List<String> splitTop(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') depth++;
            else if (c == '>') depth--;
            else if (c == ',' && depth == 0) { out.add(s.substring(start, i)); start = i + 1; }
        }
        out.add(s.substring(start));
        return out;
    }

    static String simple(String fq) {
        return fq.substring(fq.lastIndexOf('.') + 1);
    }

    static String subst(String s, String version, int protocol, String root) {
        return s.replace("$ROOT", root).replace("$V", version).replace("$P", Integer.toString(protocol));
    }

    static void emit(Path out, String fq, String text) throws IOException {
        Path p = out.resolve(fq.replace('.', '/') + ".java");
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }
}
