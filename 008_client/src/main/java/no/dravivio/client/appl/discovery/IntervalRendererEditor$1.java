/*
 * Declares an empty package-private class with no members.
 */
package no.dravivio.client.appl.discovery;

class IntervalRendererEditor$1 {
}
