/*
 * Declares a packet subtype that adds only a per-instance logger to the inherited packet.
 */
package VelvaDex.rsock;

import org.apache.log4j.Logger;

public class TerminatePacketForResDaemonPacket extends ResillientDaemonPacket {
    Logger logger = Logger.getLogger(this.getClass());
}
