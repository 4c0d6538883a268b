/*
 * Holds one assignment as plain bean state: its title and HTML for instructions and confirmation,
 * one attached file described by name, path and size strings, a status string, a report flag, and
 * the list of past submissions. Each field starts as null or false until its setter runs, and
 * nothing is checked or derived.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A course assignment: its instructions, attached file and past submissions.
 */
public class AssignmentEntity implements Serializable {
    /**
     * Fixed at 1L so that instances serialized earlier can still be read after compatible changes
     * to the class; changing the value makes older streams fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private String instructionsHtml;
    private String confirmationHtml;
    private String fileName;
    private String filePath;
    private String fileSize;
    private String status;
    private boolean report;
    /**
     * Null until setHistoryList runs. The setter keeps the caller's list itself, so a change made
     * through either reference shows in both.
     */
    private ArrayList<AssignmentHistoryEntity> historyList;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInstructionsHtml() {
        return instructionsHtml;
    }

    public void setInstructionsHtml(String instructionsHtml) {
        this.instructionsHtml = instructionsHtml;
    }

    public String getConfirmationHtml() {
        return confirmationHtml;
    }

    public void setConfirmationHtml(String confirmationHtml) {
        this.confirmationHtml = confirmationHtml;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isReport() {
        return report;
    }

    public void setReport(boolean report) {
        this.report = report;
    }

    public ArrayList<AssignmentHistoryEntity> getHistoryList() {
        return historyList;
    }

    public void setHistoryList(ArrayList<AssignmentHistoryEntity> historyList) {
        this.historyList = historyList;
    }
}
