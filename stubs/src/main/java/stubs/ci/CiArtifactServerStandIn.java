package stubs.ci;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stands in for the CI server whose REST API {@code TeamCityArtifacts} calls: a small HTTP server on 127.0.0.1
 * serving the builds and artifacts of a folder laid out as {@code <root>/<buildTypeId>/<buildId>/<artifact path>}
 * (a build's branch is read from {@code <root>/<buildTypeId>/<buildId>.branch}, else {@code refs/heads/main}).
 * It answers
 * <ul>
 *   <li>{@code GET /app/rest/builds?locator=buildType:(id:<id>),…,count:<n>&fields=…}: the builds of that type, newest
 *   (highest id) first, as XML {@code <builds><build id webUrl branchName/>…</builds>};</li>
 *   <li>{@code GET /app/rest/builds/id:<id>/artifacts/content/<path>}: the artifact's bytes;</li>
 *   <li>{@code GET /app/rest/builds/id:<id>/artifacts/metadata/<path>}: {@code <file name size/>}, where
 *   {@code <archive>!/<entry>} names an entry inside a zip artifact;</li>
 * </ul>
 * 404 for anything absent, 401 when the bearer token is not the one the stand-in was started with.
 */
public final class CiArtifactServerStandIn implements AutoCloseable {
  private static final Pattern BUILD_TYPE = Pattern.compile("buildType:\\(id:([^)]+)\\)");
  private static final Pattern COUNT = Pattern.compile("count:(\\d+)");
  private static final Pattern ARTIFACT = Pattern.compile("/app/rest/builds/id:([^/]+)/artifacts/(content|metadata)/(.+)");
  private final HttpServer server;
  private final Path root;
  private final String token;

  private CiArtifactServerStandIn(HttpServer server, Path root, String token) {
    this.server = server;
    this.root = root;
    this.token = token;
  }

  /** Starts the stand-in on a free port of 127.0.0.1, serving {@code root} to requests bearing {@code token}. */
  public static CiArtifactServerStandIn start(Path root, String token) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    CiArtifactServerStandIn standIn = new CiArtifactServerStandIn(server, root, token);
    server.createContext("/", standIn::handle);
    server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
    server.start();
    return standIn;
  }

  /** The base URL, without a trailing "/". */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        reply(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
        return;
      }
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/app/rest/builds")) {
        reply(exchange, 200, "application/xml", builds(exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8));
        return;
      }
      Matcher artifact = ARTIFACT.matcher(path);
      Path buildDir = artifact.matches() ? buildDir(artifact.group(1)) : null;
      byte[] content = buildDir == null ? null : artifact(buildDir, artifact.group(3));
      if (content == null) {
        reply(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
      } else if (artifact.group(2).equals("content")) {
        reply(exchange, 200, "application/octet-stream", content);
      } else {
        String name = artifact.group(3).substring(artifact.group(3).lastIndexOf('/') + 1);
        reply(exchange, 200, "application/xml", ("<file name=\"" + name + "\" size=\"" + content.length + "\"/>").getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  private String builds(String query) throws IOException {
    Matcher type = BUILD_TYPE.matcher(query == null ? "" : query);
    Matcher count = COUNT.matcher(query == null ? "" : query);
    StringBuilder xml = new StringBuilder("<builds>");
    Path typeDir = type.find() ? root.resolve(type.group(1)) : null;
    if (typeDir != null && Files.isDirectory(typeDir)) {
      List<Path> builds;
      try (Stream<Path> files = Files.list(typeDir)) {
        builds = new ArrayList<>(files.filter(Files::isDirectory)
          .sorted(Comparator.comparing((Path p) -> buildNumber(p.getFileName().toString())).reversed())
          .limit(count.find() ? Long.parseLong(count.group(1)) : Long.MAX_VALUE)
          .toList());
      }
      for (Path build : builds) {
        String id = build.getFileName().toString();
        Path branchFile = typeDir.resolve(id + ".branch");
        String branch = Files.exists(branchFile) ? Files.readString(branchFile).strip() : "refs/heads/main";
        xml.append("<build id=\"").append(id).append("\" webUrl=\"").append(url()).append("/viewLog.html?buildId=").append(id)
          .append("\" branchName=\"").append(branch).append("\"/>");
      }
    }
    return xml.append("</builds>").toString();
  }

  private static long buildNumber(String id) {
    return id.matches("\\d+") ? Long.parseLong(id) : -1;
  }

  private Path buildDir(String id) throws IOException {
    try (Stream<Path> types = Files.list(root)) {
      return types.map(t -> t.resolve(id)).filter(Files::isDirectory).findFirst().orElse(null);
    }
  }

  /** The bytes of the artifact, or of the entry {@code <archive>!/<entry>} names; null when absent. */
  private static byte[] artifact(Path buildDir, String artifactPath) throws IOException {
    int bang = artifactPath.indexOf("!/");
    Path file = buildDir.resolve(bang < 0 ? artifactPath : artifactPath.substring(0, bang)).normalize();
    if (!file.startsWith(buildDir) || !Files.isRegularFile(file)) return null;
    if (bang < 0) return Files.readAllBytes(file);
    String entryName = artifactPath.substring(bang + 2);
    try (InputStream in = Files.newInputStream(file); ZipInputStream zip = new ZipInputStream(in)) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        if (entry.getName().equals(entryName)) return zip.readAllBytes();
      }
    }
    return null;
  }

  private static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
    exchange.getResponseHeaders().add("Content-Type", contentType);
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
  }
}
