/*
 * Managed interface giving references to users, sessions and current user.
 */
package no.dravivio.il.uma;

import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.TableRef;

public interface UmaMBean extends Mo {
	TableRef getUmaUsers();
	TableRef getUmaSessions();
	AttRef getUmaCurrentUser();
}
