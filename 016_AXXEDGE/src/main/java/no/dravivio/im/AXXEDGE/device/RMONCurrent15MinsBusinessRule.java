/*
 * Declares an empty class with no fields or methods.
 */
package no.dravivio.im.AXXEDGE.device;

public class RMONCurrent15MinsBusinessRule {}
