package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.Map;

/**
 * An answer option of a question.
 */
public class OptionsEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String optionId;
    /**
     * The colour the option is shown in (answer marking); 0 until set.
     */
    private int color;
    /**
     * The option text per language.
     */
    private Map<String, String> content;

    public String getOptionId() {
        return optionId;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Map<String, String> getContent() {
        return content;
    }

    public void setContent(Map<String, String> content) {
        this.content = content;
    }
}
