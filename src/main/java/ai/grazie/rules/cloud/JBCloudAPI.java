/*
 * Bundles a base API URL with a Ktor HTTP client, both non-null by default.
 */
package ai.grazie.rules.cloud;

import io.ktor.client.HttpClient;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record JBCloudAPI(String baseApiUrl, HttpClient httpClient) { }
