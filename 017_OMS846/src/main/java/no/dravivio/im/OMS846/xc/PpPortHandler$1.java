/*
 * Declares an empty package-private class with no members or code.
 */
package no.dravivio.im.OMS846.xc;

class PpPortHandler$1
{
}
