/*
 * A serializable holder for one report page of an attempted assessment: its title, the report data
 * as text, a message for after submission, and whether the report is instant.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One report page of an attempted assessment.
 */
public class AssessmentReportEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String reportTitle;
    /**
     * The report JSON, as text.
     */
    private String reportData;
    /**
     * Any text to show after submission; null until set.
     */
    private String postSubmitMessage;
    /**
     * False until set.
     */
    private boolean instantReport;

    public String getReportTitle() {
        return reportTitle;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public String getReportData() {
        return reportData;
    }

    public void setReportData(String reportData) {
        this.reportData = reportData;
    }

    public String getPostSubmitMessage() {
        return postSubmitMessage;
    }

    public void setPostSubmitMessage(String postSubmitMessage) {
        this.postSubmitMessage = postSubmitMessage;
    }

    public boolean isInstantReport() {
        return instantReport;
    }

    public void setInstantReport(boolean instantReport) {
        this.instantReport = instantReport;
    }
}
