package no.dravivio.im.OMS846;

/* This module is the interface definition to the Java Interface */
/* Module for the NE type OMS846. */
public interface IMC
    extends no.dravivio.im.AXXEDGE.IMC {
}
