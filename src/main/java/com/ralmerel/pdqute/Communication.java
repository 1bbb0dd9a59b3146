package com.ralmerel.pdqute;

import android.content.Context;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

/**
 * Sends a block of printer commands to a StarIO printer and reports how it went.
 */
public class Communication {

    public enum Result {
        Success,
        ErrorUnknown,
        ErrorOpenPort,
        ErrorBeginCheckedBlock,
        ErrorEndCheckedBlock,
        ErrorReadPort,
        ErrorWritePort,
    }

    /**
     * Blocks, so call it off the main thread. Opens the port, checks the printer is online, writes
     * the commands in one checked block and checks the printer is still online after printing.
     * An offline printer gives ErrorBeginCheckedBlock or ErrorEndCheckedBlock; a status that can't
     * be read gives ErrorReadPort. The port is always released.
     */
    public static Result sendCommands(byte[] commands, String portName, String portSettings, int timeout, Context context) {
        StarIOPort port;
        try {
            port = StarIOPort.getPort(portName, portSettings, timeout, context);
        } catch (StarIOPortException e) {
            Logger.logError("sendCommands: open port", e);
            return Result.ErrorOpenPort;
        }
        Result result = Result.Success;
        try {
            StarPrinterStatus status;
            try {
                status = port.beginCheckedBlock();
            } catch (StarIOPortException e) {
                Logger.logError("sendCommands: begin checked block", e);
                return Result.ErrorReadPort;
            }
            if (status.offline) {
                return Result.ErrorBeginCheckedBlock;
            }

            try {
                port.writePort(commands, 0, commands.length);
            } catch (StarIOPortException e) {
                Logger.logError("sendCommands: write port", e);
                return Result.ErrorWritePort;
            }

            try {
                status = port.endCheckedBlock();
            } catch (StarIOPortException e) {
                Logger.logError("sendCommands: end checked block", e);
                return Result.ErrorReadPort;
            }
            if (status.offline) {
                result = Result.ErrorEndCheckedBlock;
            }
        } finally {
            try {
                StarIOPort.releasePort(port);
            } catch (StarIOPortException e) {
                Logger.logError("sendCommands: release port", e);
            }
        }
        return result;
    }
}
