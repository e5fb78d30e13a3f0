/* Stand-in for the game's client resource manager: a plain replacement serving the classpath; not the game's code. */
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/**
 * A resource manager over the classpath: {@code ns:path} is the classpath resource
 * {@code assets/ns/path}. Listing works for directory entries (target/classes) and jars.
 * Host hook: the start constructs it and hands it to the reload listeners.
 */
public class ClasspathResourceManager implements ResourceManager {
    private static final String ROOT = "assets/";
    private static final String PACK = "classpath";

    private final ClassLoader loader;

    /** Serves the resources that {@code loader} sees. */
    public ClasspathResourceManager(ClassLoader loader) {
        this.loader = loader;
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        URL url = loader.getResource(ROOT + id.m_135827_() + "/" + id.m_135815_());
        // Every resource reports the one pack id "classpath", whereas the game's manager records
        // which pack supplied each resource.
        return url == null ? Optional.empty() : Optional.of(new Resource(PACK, url));
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        String prefix = folder.isEmpty() || folder.endsWith("/") ? folder : folder + "/";
        // Entries are sorted by the id's text, namespace first, so a:z comes before b:a, unlike
        // ResourceLocation.compareTo here, which compares path first.
        Map<ResourceLocation, Resource> out = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (URL root : roots()) {
            try {
                // Roots that are neither plain folders nor jars are skipped without error, so
                // their resources are never listed.
                if ("file".equals(root.getProtocol())) {
                    listDirectory(Paths.get(root.toURI()), prefix, filter, out);
                } else if ("jar".equals(root.getProtocol())) {
                    listJar(root, prefix, filter, out);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (URISyntaxException e) {
                throw new IllegalStateException("Bad classpath root " + root, e);
            }
        }
        return out;
    }

    /** Every classpath "assets" folder, directories and jars alike. */
    private Set<URL> roots() {
        Set<URL> roots = new LinkedHashSet<>();
        try {
            for (String name : new String[] {"assets", "assets/"}) {
                Enumeration<URL> found = loader.getResources(name);
                while (found.hasMoreElements()) {
                    roots.add(normalise(found.nextElement()));
                }
            }
            // Jars written without directory entries: find them by a root file they hold.
            for (String marker : new String[] {"pack.mcmeta", "META-INF/mods.toml"}) {
                Enumeration<URL> found = loader.getResources(marker);
                while (found.hasMoreElements()) {
                    String url = found.nextElement().toString();
                    roots.add(normalise(new URL(url.substring(0, url.length() - marker.length()) + "assets")));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return roots;
    }

    private static URL normalise(URL url) throws IOException {
        String text = url.toString();
        return text.endsWith("/") ? new URL(text.substring(0, text.length() - 1)) : url;
    }

    private void listDirectory(Path assets, String prefix, Predicate<ResourceLocation> filter,
                               Map<ResourceLocation, Resource> out) throws IOException {
        if (!Files.isDirectory(assets)) return;
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path base = ns.resolve(prefix);
                if (!Files.isDirectory(base)) continue;
                try (Stream<Path> files = Files.walk(base)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        if (!Files.isRegularFile(file)) continue;
                        String path = ns.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                        add(ns.getFileName().toString(), path, file.toUri().toURL(), filter, out);
                    }
                }
            }
        }
    }

    private void listJar(URL assets, String prefix, Predicate<ResourceLocation> filter,
                         Map<ResourceLocation, Resource> out) throws IOException, URISyntaxException {
        URLConnection connection = assets.openConnection();
        if (!(connection instanceof JarURLConnection jarConnection)) return;
        // The jar is opened directly: connecting would fail for a jar without an "assets/" entry.
        URL jarUrl = jarConnection.getJarFileURL();
        if (!"file".equals(jarUrl.getProtocol())) return;
        try (JarFile jar = new JarFile(Paths.get(jarUrl.toURI()).toFile())) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith(ROOT)) continue;
                int slash = name.indexOf('/', ROOT.length());
                if (slash < 0) continue;
                String path = name.substring(slash + 1);
                if (!path.startsWith(prefix)) continue;
                add(name.substring(ROOT.length(), slash), path, new URL("jar:" + jarUrl + "!/" + name), filter, out);
            }
        }
    }

    private static void add(String namespace, String path, URL url, Predicate<ResourceLocation> filter,
                            Map<ResourceLocation, Resource> out) {
        ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + path);
        // Only the first root to list an id keeps it; a later root holding the same id is dropped.
        if (id != null && !out.containsKey(id) && filter.test(id)) {
            out.put(id, new Resource(PACK, url));
        }
    }
}
