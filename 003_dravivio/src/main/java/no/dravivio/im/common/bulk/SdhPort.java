/*
 * Holds one SDH link from a local slot and port to a peer node's slot and port, together with the
 * link capability, flags and protection type as strings. One constructor takes raw attribute
 * strings and the other takes typed values; once built, it is read only through getters.
 */
package no.dravivio.im.common.bulk;

import java.io.Serializable;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.ByteArray;

public class SdhPort
   implements Serializable
{
   private String peerid;
   private Integer myslot, myport;
   private Integer peerslot, peerport;
   private String linkcaps, linkflags, prottype;

   /**
    * Package-private, used by the topology parser. new Integer throws NumberFormatException when a
    * slot or port string is null or not numeric.
    */
   SdhPort(String peerid, String myslot, String myport, String peerslot, String peerport, String linkcaps, String linkflags, String prottype)
   {
       this.peerport = new Integer(peerport);
       this.peerslot = new Integer(peerslot);
       this.myport = new Integer(myport);
       this.myslot = new Integer(myslot);
       this.peerid = peerid;
       this.linkcaps = linkcaps;
       this.linkflags = linkflags;
       this.prottype = prottype;
   }

   /**
    * The peer id, capability and flags are turned into strings with toString, and the protection
    * status with getLabel; a null for any of these throws NullPointerException.
    */
   public SdhPort(ByteArray peerId, Integer mySlot, Integer myPort, Integer peerSlot, Integer peerPort, AxxEnum linkCap, ByteArray linkFlags, AxxEnum protectionStatus) {
	super();
	peerport = peerPort;
	peerslot = peerSlot;
	myport = myPort;
	myslot = mySlot;
	peerid = peerId.toString();
	linkcaps = linkCap.toString();
	linkflags = linkFlags.toString();
	prottype = protectionStatus.getLabel();
}

public Integer getMyPort() {
       return myport;
   }

   public Integer getMySlot() {
       return myslot;
   }

   public String getPeerId() {
       return peerid;
   }

   public Integer getPeerPort() {
       return peerport;
   }

   public Integer getPeerSlot() {
       return peerslot;
   }

   public String getLinkCaps() {
      return linkcaps;
   }

   public String getLinkFlags() {
      return linkflags;
   }

   public String getProtType() {
      return prottype;
   }

   /**
    * Shows the identity hash and both slot/port pairs; flags and protection type are left out.
    */
   public String toString()
   {
       return "SdhPort@" + hashCode() +
            "[mySp=" + myslot + "/" + myport +
            ",peerid=" + peerid +
            ", peerSp=" + peerslot + "/" + peerport +
            ",caps=" + linkcaps + "]";
   }

}
