package no.dravivio.mgt.ui;

import java.io.Serializable;

/**
 * How an attribute is shown to the user: its label, short label and image.
 */
public class UIAttributeInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private String userLabel;
    private String shortUserLabel;
    private String image;

    public UIAttributeInfo(String name, String userLabel) {
        this.name = name;
        this.userLabel = userLabel;
    }

    public String getName() {
        return name;
    }

    public String getUserLabel() {
        return userLabel;
    }

    public void setUserLabel(String userLabel) {
        this.userLabel = userLabel;
    }

    public String getShortUserLabel() {
        return shortUserLabel;
    }

    public void setShortUserLabel(String shortUserLabel) {
        this.shortUserLabel = shortUserLabel;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String toString() {
        return "UIAttributeInfo[" + name + "]";
    }
}
