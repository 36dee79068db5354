/*
 * Declares an empty package-private class with no fields or methods.
 */
package no.dravivio.client.appl.formdesigner;

class AttributeTable$1 {

}
