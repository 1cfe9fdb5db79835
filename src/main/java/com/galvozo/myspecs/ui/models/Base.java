package com.galvozo.myspecs.ui.models;

import com.galvozo.macros.Random;

import java.util.Objects;

public class Base {

    public Base() {
    }

    public String getText() {
        return "base text";
    }

    public String getTitle() {
        return "base";
    }

    public void setText(String text) {
    }

    public void setTitle(String title) {
    }

    /**
     * @return random string
     */
    public String getTopTip() {
        return "Tip " + Random.nextString(4);
    }

    /**
     * @return random string
     */
    public String getBottomTip() {
        return "Tip " + Random.nextString(4);
    }

    /**
     * Derived only from getTitle() and getText(), so subclasses overriding getTitle() change the
     * id. The random tips never take part.
     */
    public int getId() {
        return Objects.hash(getTitle(), getText());
    }

    @Override
    public boolean equals(@androidx.annotation.Nullable Object obj) {
        // Any two Base objects with equal ids count as equal. Other types fall back to identity.
        if (obj instanceof Base) {
            Base base = (Base) obj;
            return base.getId() == getId();
        }
        return super.equals(obj);
    }

    /**
     * The id, so objects that are equal land in the same bucket of a hash set or map.
     */
    @Override
    public int hashCode() {
        return getId();
    }
}
