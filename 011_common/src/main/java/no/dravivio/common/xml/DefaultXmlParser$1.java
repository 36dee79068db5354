/*
 * Declares an empty package-private class with no fields or methods.
 */
package no.dravivio.common.xml;

class DefaultXmlParser$1 {}
