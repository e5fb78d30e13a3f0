/* Stand-in for Minecraft's Resource: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/** One file served by a resource manager; each open gives a new stream. */
public class Resource {
    private final String packId;
    private final URL url;

    /** A resource read from {@code url} (host hook for resource managers). */
    public Resource(String packId, URL url) {
        this.packId = packId;
        this.url = url;
    }

    public InputStream m_215507_() throws IOException {
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        return connection.getInputStream();
    }

    /** The contents as UTF-8 text. */
    public BufferedReader m_215508_() throws IOException {
        return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return "Resource[" + packId + ": " + url + "]";
    }
}
