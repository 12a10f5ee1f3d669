/*
 * Serializable record of one translation: the recognized text, its translation, the source and
 * target values, and a numeric id.
 */
package com.ixdazo.hms_2716.entity;

import java.io.Serializable;

public class Translate implements Serializable {

    public int id;
    public String source;
    public String target;
    public String translate;
    public String recognize;
    /**
     * Argument order differs from the field order: translate comes before recognize, then source
     * and target.
     */
    public Translate(int id, String translate, String recognize, String source, String target) {
        this.id = id;
        this.translate = translate;
        this.recognize = recognize;
        this.source = source;
        this.target = target;
    }

    /**
     * Leaves id at its default of 0, so records built with this constructor all share id 0 until
     * setId is called.
     */
    public Translate(String translate, String recognize, String source, String target) {
        this.translate = translate;
        this.recognize = recognize;
        this.source = source;
        this.target = target;
    }

    public int getId() {
        return this.id;
    }

    public String getRecognize() {
        return this.recognize;
    }

    public String getSource() {
        return this.source;
    }

    public String getTarget() {
        return this.target;
    }

    public String getTranslate() {
        return this.translate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRecognize(String recognize) {
        this.recognize = recognize;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setTranslate(String translate) {
        this.translate = translate;
    }

    public String toString() {
        // The label reads Identification rather than the class name, and recognize is printed
        // without quotes, so a null value shows as the word null.
        return "Identification{id=" + this.id + ", translate='" + this.translate + '\'' + ", source='" + this.source + '\'' + ", target='" + this.target + '\'' + ", recognize=" + this.recognize + '}';
    }
}
