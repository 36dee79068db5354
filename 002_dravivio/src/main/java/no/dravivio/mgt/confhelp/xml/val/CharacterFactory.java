package no.dravivio.mgt.confhelp.xml.val;

public class CharacterFactory implements IValueFactory {
    public Object createObject(String stringForm) {
        // Returns a Character; extra characters are dropped and empty text throws.
        return Character.valueOf(stringForm.charAt(0));
    }

    public String forClasses() {
        return Character.class.getName();
    }

    public String asString(Object val) {
        return val.toString();
    }
}
