package com.dornero.mkg;

/**
 * Wrapper for one entry in the list of selectable displays.
 */
class DisplayChoice {
    DisplayList choiceItem;
    boolean isChosen;
    boolean isEnabled;
    boolean isPidEnabled;

    /**
     * A chosen entry can only be enabled when manyElements is true; pidEnabled is stored as given,
     * whatever the chosen state.
     */
    DisplayChoice(DisplayList choice, boolean chosen, boolean manyElements, boolean pidEnabled) {
        this.choiceItem = choice;
        isChosen = chosen;
        // unchosen items are always enabled; chosen ones only when manyElements is set
        isEnabled = !isChosen ? true : manyElements;
        isPidEnabled = pidEnabled;
    }
}
