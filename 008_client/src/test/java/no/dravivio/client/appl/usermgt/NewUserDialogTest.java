package no.dravivio.client.appl.usermgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * A new NE user needs an id and a password of the least length, typed the same twice.
 */
public class NewUserDialogTest {

    private static String check(String id, String pw, String confirm) {
        return NewUserDialog.validate(id, pw.toCharArray(), confirm.toCharArray(), 6);
    }

    @Test
    public void entriesAreChecked() {
        assertNull(check("oper1", "secret1", "secret1"));
        assertEquals("Enter a user id.", check("  ", "secret1", "secret1"));
        assertEquals("The password must have at least 6 characters.", check("oper1", "abc", "abc"));
        assertEquals("The passwords do not match.", check("oper1", "secret1", "secret2"));
    }
}
