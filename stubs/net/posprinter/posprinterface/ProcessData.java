// Stand-in for the posprinter SDK (vendor code, not served here): builds the byte commands to send.
package net.posprinter.posprinterface;

import java.util.List;

public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
