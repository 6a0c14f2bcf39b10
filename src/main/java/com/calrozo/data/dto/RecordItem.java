package com.calrozo.data.dto;

/**
 * A recording in the records folder, as the records list shows it.
 */
public class RecordItem {
    public String fileName;
    /**
     * Length and date are ready-to-show text, not numbers.
     */
    public String fileLength;
    public String fileModificationDate;
    public String filePath;
}
