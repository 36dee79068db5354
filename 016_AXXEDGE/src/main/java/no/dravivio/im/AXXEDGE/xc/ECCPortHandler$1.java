/*
 * Declares an empty package-private class with no fields or methods.
 */
package no.dravivio.im.AXXEDGE.xc;

class ECCPortHandler$1 {}
