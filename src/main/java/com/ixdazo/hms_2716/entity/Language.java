/*
 * Serializable holder for one language entry: a name, a sort letter and a selected flag. Its
 * fields are public, so the getters and setters are optional ways to reach them. The no-argument
 * constructor leaves name and sortLetter null and isSelected false, and toString formats all three
 * for logging.
 */
package com.ixdazo.hms_2716.entity;

import java.io.Serializable;

public class Language implements Serializable {
    public boolean isSelected;
    public String name;
    public String sortLetter;

    public Language() {
    }

    public Language(String sortLetter, String name, boolean isSelected) {
        this.sortLetter = sortLetter;
        this.name = name;
        this.isSelected = isSelected;
    }

    public void setTranslateEnabled(boolean enabled) {
    }

    public String getName() {
        return this.name;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public String getSortLetter() {
        return this.sortLetter;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setSortLetter(String sortLetter) {
        this.sortLetter = sortLetter;
    }

    public String toString() {
        return "Language{sortLetter=" + this.sortLetter + ", name='" + this.name + '\'' + ", isSelected=" + this.isSelected + '}';
    }
}
