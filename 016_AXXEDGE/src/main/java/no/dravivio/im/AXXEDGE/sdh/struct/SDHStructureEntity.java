/*
 * Declares the slot and port setters for an SDH structure entity.
 */
package no.dravivio.im.AXXEDGE.sdh.struct;

public interface SDHStructureEntity {

    void setSlot(int slotNum);

    void setPort(int portNum);
}
