/*
 * Reads build data and artifacts from a CI server's REST API. Each request is built from a base
 * URL read once at class load plus a path, carries the bearer token and goes through one shared
 * HTTP client that runs on virtual threads. `handleResponse` maps 404, 401 and 403 to null, so
 * `findBuilds` then returns an empty list, `downloadArtifactToTempFile` null and `artifactExists`
 * false, while other statuses of 400 or more throw. Build XML is turned into `BuildRef` records,
 * and `unzip` extracts one entry from an archive already downloaded.
 */
package ai.grazie.rules.testFramework;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class TeamCityArtifacts {
  /**
   * Taken from the setting ci.server.url when it is set.
   */
  private static final String DEFAULT_SERVER_URL = System.getProperty("ci.server.url", "https://ci.example");
  /**
   * Public so callers can run their own I/O on it; the HTTP client also uses it for its async
   * work.
   */
  public static final ExecutorService ioExecutor = Executors.newVirtualThreadPerTaskExecutor();
  /**
   * Connects within 30 seconds, and each request allows up to 5 minutes overall.
   */
  private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(30))
    .followRedirects(HttpClient.Redirect.NORMAL)
    .executor(ioExecutor)
    .build();

  private final String token;

  public TeamCityArtifacts(String token) {
    this.token = token;
  }

  public List<BuildRef> findBuilds(String locator, String fields) throws Exception {
    // Only the locator is URL-encoded; `fields` is appended as given, so the caller must pass it
    // already query-safe.
    var xml = makeRequest("/app/rest/builds?locator=" + urlEncode(locator) + "&fields=" + fields);
    return xml == null ? List.of() : parseBuilds(xml);
  }

  @Nullable
  public Path downloadArtifactToTempFile(String buildId, String artifactPath) throws Exception {
    // The suffix keeps the last path segment, e.g. "reports/data.zip" gives a name ending in
    // "-data.zip".
    var tempFile = Files.createTempFile("teamcity-artifact-", "-" + artifactPath.substring(artifactPath.lastIndexOf('/') + 1));
    tempFile.toFile().deleteOnExit();
    var result = makeFileRequest("/app/rest/builds/id:" + buildId + "/artifacts/content/" + artifactPath, tempFile);
    // On 404 or a rejected token the partly written file is removed and null is returned.
    if (!result) {
      Files.deleteIfExists(tempFile);
      return null;
    }
    return tempFile;
  }

  public boolean artifactExists(String buildId, String artifactPath) throws Exception {
    // The metadata endpoint is used only to test existence; any non-null body counts as present.
    return makeRequest("/app/rest/builds/id:" + buildId + "/artifacts/metadata/" + artifactPath) != null;
  }

  public static boolean unzip(Path zipFile, String entryPath, Path outputFile) throws IOException {
    try (var fileStream = Files.newInputStream(zipFile); var zipStream = new ZipInputStream(fileStream)) {
      ZipEntry entry;
      // Entries are scanned in archive order, and the first whose name matches exactly is
      // extracted; no match returns false.
      while ((entry = zipStream.getNextEntry()) != null) {
        if (entry.getName().equals(entryPath)) {
          return unzipEntry(zipStream, entry, outputFile);
        }
      }
    }
    return false;
  }

  private static boolean unzipEntry(ZipInputStream zipStream, ZipEntry entry, Path outputFile) throws IOException {
    // A directory entry creates the output path as a directory and reports false, since no file
    // was written.
    if (entry.isDirectory()) {
      Files.createDirectories(outputFile);
      return false;
    }
    var parent = outputFile.getParent();
    if (parent != null) {
      Files.createDirectories(parent);
    }
    // Copies the bytes of the current entry only, overwriting any existing file.
    Files.copy(zipStream, outputFile, StandardCopyOption.REPLACE_EXISTING);
    return true;
  }

  private String makeRequest(String path) throws Exception {
    HttpResponse<String> response = HTTP_CLIENT.send(request(path, "application/xml"), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    return handleResponse(path, response);
  }

  private boolean makeFileRequest(String path, Path outputFile) throws Exception {
    HttpResponse<Path> response = HTTP_CLIENT.send(request(path, "application/octet-stream"), HttpResponse.BodyHandlers.ofFile(outputFile));
    return handleResponse(path, response) != null;
  }

  private HttpRequest request(String path, String accept) {
    var baseUrl = DEFAULT_SERVER_URL;
    return HttpRequest.newBuilder(URI.create(baseUrl + path))
      .timeout(Duration.ofMinutes(5))
      .header("Authorization", "Bearer " + token)
      .header("Accept", accept)
      .GET()
      .build();
  }

  /**
   * Status codes below 400 return the body unchanged.
   */
  private static <T> T handleResponse(String path, HttpResponse<T> response) throws IOException {
    int code = response.statusCode();

    if (code == 404) {
      return null;
    }

    if (code == 401 || code == 403) {
      System.out.println("TeamCity rejected the configured token, skipping artifact download");
      return null;
    }

    if (code >= 400) {
      throw new IOException("TeamCity request failed with HTTP " + code + ": " + path);
    }

    return response.body();
  }

  private static List<BuildRef> parseBuilds(String xml) throws Exception {
    var factory = DocumentBuilderFactory.newInstance();
    // Input with a DOCTYPE declaration makes `parse` throw instead of being read.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    var document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    var buildNodes = document.getElementsByTagName("build");
    var builds = new ArrayList<BuildRef>();
    for (int i = 0; i < buildNodes.getLength(); i++) {
      var buildElement = (Element) buildNodes.item(i);
      var revisions = new HashSet<String>();
      var revisionNodes = buildElement.getElementsByTagName("revision");
      for (int j = 0; j < revisionNodes.getLength(); j++) {
        // Revisions are collected from anywhere under the build element, and the set drops
        // duplicate versions.
        revisions.add(((Element) revisionNodes.item(j)).getAttribute("version"));
      }
      builds.add(new BuildRef(
        buildElement.getAttribute("id"),
        buildElement.getAttribute("webUrl"),
        buildElement.getAttribute("branchName"),
        revisions
      ));
    }
    return builds;
  }

  public static String urlEncode(String value) {
    // URLEncoder writes spaces as "+", which the replace turns into "%20", e.g. "branch:my work"
    // becomes "branch%3Amy%20work"; a literal "+" was already encoded as "%2B" and stays intact.
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }

  public record BuildRef(String id, String webUrl, String branchName, Set<String> revisions) {
  }
}
