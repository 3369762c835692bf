/*
 * Holds one reassembled file as the reader queues it: its uuid, size and bytes, plus the reply
 * endpoint from the header of the packet that completed it.
 */
package VelvaDex.example;

public class ReceivedFile{

    private String UUID;
    private int FILESIZE;
    private byte [] FILEARRAY;
    private String replyEndpoint;

    public ReceivedFile(){};
    
    public ReceivedFile(String uuid, int filesize, byte [] fileArray, String replyEndpoint){
        this.UUID = uuid;
        this.FILESIZE = filesize;
        // The array is kept as given, not copied, and getFileArray returns that same array.
        this.FILEARRAY = fileArray;
        this.replyEndpoint = replyEndpoint;
    }
    
    public String getFileUUID(){
        return this.UUID;
    }
    
    public int getFileSIze(){
        return this.FILESIZE;
    }
    
    public byte[] getFileArray(){
        return this.FILEARRAY;
    }
    
    public String getReplyEndpoint(){
    	return this.replyEndpoint;
    }

    
}
