package com.dornero.mkgintervallibrary;

/**
 * Constants to determine how outputs should be presented.
 */

public enum MkgPresentation {

    /**
     * Selects units and formatting, such as metric versus English, or unconverted RAW values.
     */
    METRIC,
    ENGLISH,
    RAW,
    ENGLISH_NEW

}
