package net.dratero.photostopc;

/**
 * Notified when the help of a step is clicked.
 */
interface HelpListener {
    /**
     * helpString is the text shown to the user for that step.
     */
    void showHelp(String helpString);
}
