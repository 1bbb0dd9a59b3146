package at.hale.toolkit.exceptions;

/**
 * Thrown when the printer reports that it is out of paper.
 */
public class PrinterOutOfPaperException extends Exception {
    public PrinterOutOfPaperException() {
        super("The printer is out of paper!");
    }
}
