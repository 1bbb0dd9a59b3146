// Stand-in for the StarIO extension SDK (not served by a registry; a device: a plain stand-in).
package com.starmicronics.starioextension.starioextmanager;

public abstract class StarIoExtManagerListener {
    public void didPrinterImpossible() {
    }

    public void didPrinterOnline() {
    }

    public void didPrinterOffline() {
    }

    public void didPrinterPaperReady() {
    }

    public void didPrinterPaperNearEmpty() {
    }

    public void didPrinterPaperEmpty() {
    }

    public void didPrinterCoverOpen() {
    }

    public void didPrinterCoverClose() {
    }

    public void didAccessoryConnectSuccess() {
    }

    public void didAccessoryConnectFailure() {
    }

    public void didAccessoryDisconnect() {
    }
}
