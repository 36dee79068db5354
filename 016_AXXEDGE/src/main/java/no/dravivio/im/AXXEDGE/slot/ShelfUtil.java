/*
 * Static predicates that sort an integer module code into families (SDH, PDH with E1 and E3
 * subsets, Ethernet with gigabit and inband subsets, QinQ) and, for SDH and PDH, decide which
 * ports of a module carry that family. Each predicate is a plain switch over a fixed list of
 * codes, and any code not listed falls to the default branch and gives false. The lists overlap:
 * code 17 is both SDH and PDH, and isSDHPort and isPDHPort split its ports between the two.
 */
package no.dravivio.im.AXXEDGE.slot;

import no.dravivio.im.AXXEDGE.IMC;

public class ShelfUtil implements IMC {

    public static boolean isSDHModule(int expectedModule) {
        boolean res = false;

        switch (expectedModule) {
        case 2: case 3: case 4: case 5: case 6: case 17:
        case 21: case 23: case 24: case 31: case 32:
        case 33:

            res = true;

            break;

        default:
            break;
        }

        return res;
    }

    /**
     * The PDH list is exactly the union of the E1 and E3 lists below, with 15 in both, so any code
     * that passes isPDHE1Module or isPDHE3Module also passes this test.
     */
    public static boolean isPDHModule(int expectedModule) {
        boolean res = false;

        switch (expectedModule) {
        case 11: case 12: case 14: case 15: case 17: case 18:
        case 25: case 28: case 30:

            res = true;

            break;

        default:
            break;
        }

        return res;
    }
    
    public static boolean isPDHE1Module(int expectedModule) {
        boolean res = false;

        switch (expectedModule) {
        case 12: case 14: case 15: case 17: case 25: 
        case 30: 

            res = true;

            break;

        default:
            break;
        }

        return res;
    }

    public static boolean isPDHE3Module(int expectedModule) {
        boolean res = false;

        switch (expectedModule) {
        	case 11: case 15: case 18: case 28:

            res = true;

            break;

        default:
            break;
        }

        return res;
    }

    /**
     * Ports are checked only for code 17; for any other SDH code every port number, even zero or a
     * negative one, gives true. Example: isSDHPort(17, 2) is true and isSDHPort(17, 3) is false.
     */
    public static boolean isSDHPort(int expectedModule, int portNr) {
        boolean res = false;

        if (isSDHModule(expectedModule)) {
            // module 17 has SDH on ports 1 and 2 only
            if (expectedModule == 17) {
                res = (portNr == 1) || (portNr == 2);
            } else {
                res = true;
            }
        }

        return res;
    }

    public static boolean isPDHPort(int expectedModule, int portNr) {
        boolean res = false;

        // Mirror of isSDHPort: for code 17 only ports above 2 count, so isPDHPort(17, 3) is true
        // and isPDHPort(17, 2) is false, and the two never hold for the same port.
        if (isPDHModule(expectedModule)) {
            // module 17 has PDH on the ports after the two SDH ports
            if (expectedModule == 17) {
                res = portNr > 2;
            } else {
                res = true;
            }
        }

        return res;
    }

    public static boolean isEthernetModule(int expectedModule) {
        boolean res = false;

        switch (expectedModule) {
        	case 7: case 8: case 9: case 10: case 16: case 19:
        	case 20: case 22: case 26: case 27: case 29:

            res = true;

            break;

        default:
            break;
        }

        return res;
    }

    /**
     * Every code here, and every code in isInbandModule, is also in the isEthernetModule list.
     */
    public static boolean isEthernetGEModule(int expectedModule) {
        boolean res = false;

        switch (expectedModule) {
        	case 7: case 8: case 19:
        		case 29:

            res = true;

            break;

        default:
            break;
        }

        return res;
    }
    
    public static boolean isInbandModule(int expectedModule) {
    	boolean res = false;
      switch (expectedModule) {
            case 19: case 20: case 22:
            case 26: case 27: case 29:
                res = true;
                break;
            default:
                break;
        }
        return res;
    }

    public static boolean isQinQModule(int expectedModule) {
        boolean res = false;

        switch (expectedModule) {
            case 3:
            case 7: case 9: 
            case 10: 
            	case 16: 
                res = true;
                break;
            default:
                break;
        }

        return res;
    }

}
