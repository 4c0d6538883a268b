/*
 * Holds one past submission as plain strings: when it was made, the submitted file's name, path
 * and size, a message, a status and notes. Every field is null until set, and no value is parsed
 * or checked.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One submission of an assignment.
 */
public class AssignmentHistoryEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Kept as text, so ordering or comparing submissions by date needs parsing by the caller; this
     * class does none.
     */
    private String date;
    private String fileName;
    private String filePath;
    /**
     * Also text, so any unit or formatting is whatever the setter was given.
     */
    private String fileSize;
    private String message;
    private String status;
    private String notes;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
