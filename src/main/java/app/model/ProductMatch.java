/*
 * One server match for a scanned code; ScanFragment treats lotNo "All" as covering all lots.
 */
package app.model;

public class ProductMatch {
    public String lotNo;
    public String modSeqNo;
}
