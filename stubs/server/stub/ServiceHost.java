package stub;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Stand-in for this machine's route to the outside badge service, which cannot be reached here: the
 * app calls https://www.service.example/api/4.0/... (BadgeFragment). Installed as the JVM's https
 * handler, it sends the requests for that host, over plain http, to {@link #target} (the stub's badge
 * service); every other https address goes to the JDK's own handler.
 */
public class ServiceHost implements URLStreamHandlerFactory {
    static final String HOST = "www.service.example";
    /** Where the badge host's requests go, e.g. the stub's /badge-service. */
    public static volatile String target;
    private static boolean installed;
    private final URL jdkHttps;

    private ServiceHost(URL jdkHttps) {
        this.jdkHttps = jdkHttps;
    }

    /** Points the badge host at the given base address. */
    public static synchronized void route(String to) throws MalformedURLException {
        target = to;
        if (!installed) {
            URL.setURLStreamHandlerFactory(new ServiceHost(new URL("https://" + HOST + "/")));
            installed = true;
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equals(protocol)) return null;
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (HOST.equals(url.getHost())) return new URL(target + url.getFile()).openConnection();
                return new URL(jdkHttps, url.toExternalForm()).openConnection();
            }
        };
    }
}
