/*
 * End marker the reader queues at shutdown; receive turns it into null.
 */
package VelvaDex.example;

public class TerminatePacketForReceivedFile extends ReceivedFile {

}
