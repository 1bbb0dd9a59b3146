// Stand-in for the StarIO printer SDK (not served by a registry; a device: a plain stand-in that keeps what is written to each port).
package com.starmicronics.stario;

public class PortInfo {
    private final String portName;
    private final String macAddress;

    PortInfo(String portName, String macAddress) {
        this.portName = portName;
        this.macAddress = macAddress;
    }

    public String getPortName() {
        return portName;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
