/*
 * Declares an empty package-private class with no members.
 */
package no.dravivio.common.resource;

class MenuResource$1 {}
