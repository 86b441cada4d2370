/*
 * Stand-in for the sign-in service's client library: a newly issued token. The stand-in issues
 * no tokens, so it carries nothing.
 */
package org.jalrenor.access.client.token;

public class TokenResponse {
}
