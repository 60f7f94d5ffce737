/*
 * Plain holder for one stored file: its shown name, its Uri kept as a String and a date-time
 * String already formatted for display. Gson writes and reads the three private fields directly
 * through reflection, so renaming a field changes the stored JSON keys.
 */
package com.seltavel.vestmail.model;

/**
 * One entry of the saved-file list or the trash, stored by Gson in FileStorageManager.
 */
public class SaveFile {
    private String fileName;
    private String uri;
    private String formattedDateTime;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getFormattedDateTime() {
        return formattedDateTime;
    }

    public void setFormattedDateTime(String formattedDateTime) {
        this.formattedDateTime = formattedDateTime;
    }
}
