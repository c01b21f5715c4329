/*
 * Label and code strings paired with an int count that defaults to 0.
 */
package app.model;

public class CodeCount {
    public String label, code;
    public int count;
}
