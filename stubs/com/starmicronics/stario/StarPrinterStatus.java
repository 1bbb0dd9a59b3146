// Stand-in for the StarIO printer SDK (not served by a registry; a device: a plain stand-in that keeps what is written to each port).
package com.starmicronics.stario;

public class StarPrinterStatus {
    public boolean offline;
}
