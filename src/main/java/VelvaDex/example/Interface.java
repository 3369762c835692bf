/*
 * Splits byte arrays into packets of at most 64109 bytes and writes them through a
 * ResillientSocketChannel, each packet ending in a 59-character text header (the legger). A
 * background thread reads packets back, groups them by uuid in FileTracker objects, and hands each
 * finished file to a blocking queue for its endpoint. getInstance keeps one instance per appID.
 * The constructor opens the channel and starts the reader; send and receive are then called from
 * other threads, and close shuts the channel. When the reader stops, it puts an end marker in
 * every endpoint queue so that blocked receivers return null.
 */
package VelvaDex.example;

import VelvaDex.rsock.FileTracker;
import VelvaDex.rsock.ResillientQosRequirement;
import VelvaDex.rsock.ResillientSocketChannel;
import VelvaDex.rsock.Topology;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Interface {

	public static Logger logger = Logger.getLogger(Interface.class);
	public static final String Version = "@version-2.4";
	/**
	 * Live instances keyed by appID; getInstance fills it and close removes the entry.
	 */
	private static Map<String, Interface> allIntrfcForThisDevice = new HashMap<String, Interface>();
	private long ttl;
	private String appId = "";
	private String localGUID;
	private ResillientSocketChannel rsc;
	private ResillientQosRequirement QoS = null;
	private boolean isRunning = false;
	private boolean topologyFetch;
	int initialCapacity = 10;
	int capacityIncrement = 1;
	protected Vector<FileTracker> files;
	/**
	 * Keyed by 7-character endpoint name; each queue holds finished files or the reader's end
	 * marker.
	 */
	Map<String, BlockingQueue<ReceivedFile>> endpointQueues;
	private Thread readerThd;


	public static Interface getInstance(String localGUID, String appID, long ttl, boolean topologyFetch){
		// A repeated appID returns the earlier instance, and the other arguments of this call are
		// ignored.
		if(allIntrfcForThisDevice.containsKey(appID)){
			return allIntrfcForThisDevice.get(appID);
		}
		Interface intrfc = new Interface(localGUID, appID, ttl, topologyFetch);
		allIntrfcForThisDevice.put(appID, intrfc);
		return intrfc;
	}
	private Interface(){}

	private Interface(String localguid, String appID, long ttl, boolean topologyFetch) {
		appId = appID;

		localGUID = localguid;
		this.ttl = ttl;
		QoS = new ResillientQosRequirement(ttl);
		isRunning = true;
		this.topologyFetch = topologyFetch;
		// The channel must be open before the reader thread starts, since run reads from rsc at
		// once.
		rsc = ResillientSocketChannel.open(localGUID, appId, QoS, topologyFetch);

		// Starts with 10 slots and grows by one slot at a time.
		files = new Vector<FileTracker>(initialCapacity, capacityIncrement);

		endpointQueues = new ConcurrentHashMap<String, BlockingQueue<ReceivedFile>>();

		readerThd = new Thread(new Runnable() {

			// Matches send's packet size: up to 64050 data bytes plus the 59-character legger.
			ByteBuffer recvBuf = ByteBuffer.allocate(64109);
			byte[] DataPacket;


			int recv_pkt = -1;


			@Override
			public void run() {
				try {
					while (isRunning) {

						recvBuf.clear();

						// A return of -1 ends the loop, and the finally block then puts an end
						// marker in every endpoint queue.
						recv_pkt =  rsc.read(recvBuf);
						if (recv_pkt == -1){
							break;
						}
						recvBuf.rewind();

						//peel off legger
						StringBuilder legger = new StringBuilder();
						// Reads the 59 bytes just before the buffer limit, from last to first; the
						// reverse puts them back in order, so legger holds the trailing header.
						for (int i = 1; i < 60; i++) {
							legger.append((char) recvBuf.get(recvBuf.limit()-i));
						}
						legger = legger.reverse();
						recvBuf.rewind();
						//peel off from legger
						String endpoints = legger.substring(0, 21);
						String sendingEndpoint = endpoints.substring(0, 7);
						String receivingEndpoint = endpoints.substring(7, 14);
						String replyEndpoint = endpoints.substring(14, 21);
						String actualLegger = legger.substring(21, 59);
						String uuid = actualLegger.substring(0, 12);
						int filesize;
						int datasize;
						int packetno;
						try {
							filesize = Integer.parseInt(actualLegger.substring(12, 25));
							datasize = Integer.parseInt(actualLegger.substring(25, 30));
							packetno = Integer.parseInt(actualLegger.substring(30, 38));
						} catch (NumberFormatException e) {
							logger.log(Level.ERROR, "Dropping packet with malformed legger.");
							continue;
						}
						int num_of_packets=-1;
						// Uses the same 64050-byte divisor as send. For example, filesize 100000
						// gives ceil(1.56) = 2 packets, and any size up to 64050, including 0,
						// gives 1.
						if(filesize>(64109-59)){
							num_of_packets = (int) Math.ceil((double)filesize/(64109-59));
						}
						else num_of_packets = 1;

						// The payload is recv_pkt - 59 bytes. A packet is dropped if it is shorter
						// than the header, if its data size exceeds the payload or the file size,
						// or if its number lies outside 0..num_of_packets-1.
						if (recv_pkt < 59 || filesize < 0 || datasize < 0 || datasize > (recv_pkt-50)-9
								|| datasize > filesize || packetno < 0 || packetno >= num_of_packets) {
							logger.log(Level.ERROR, "Dropping packet with inconsistent legger values.");
							continue;
						}

						// Copies the recv_pkt - 59 bytes before the legger; datasize travels
						// separately and says how many of them are file data.
						DataPacket = new byte[(recv_pkt-50)-9];
						int count=0;
						for (int i=recvBuf.position() ; i < (recv_pkt-50)-9; i++) {
							DataPacket[count] = recvBuf.get();
							count++;
						}
						recvBuf.rewind();
						logger.log(Level.ALL,"| uuid:"+uuid+" | filesize:"+filesize+" | datasize:"+datasize+" | packetno:"+packetno+" | num_or_packets:"+num_of_packets+" |");

						int indexOfThisFile=-1;
						boolean AlreadyInFile=false;
						// Adds the packet to the tracker with this uuid if one exists; otherwise a
						// new tracker, sized from this packet's header, is appended.
						synchronized(this){
							for(int i=0; i<files.size(); i++){
								if(files.get(i).getUUid().equals(uuid)){
									System.out.println(" retrieving old file");
									indexOfThisFile = i;
									AlreadyInFile = true;
									files.get(i).createAPacketAndPush(packetno, DataPacket, true, datasize, actualLegger);
									break;
								}
							}
						}
						if(!AlreadyInFile){
							synchronized(this){
								System.out.println(" adding new file");
								FileTracker newFile = new FileTracker(uuid, filesize, num_of_packets);
								newFile.createAPacketAndPush(packetno, DataPacket, true, datasize, actualLegger);
								files.addElement(newFile);
								indexOfThisFile = files.size()-1;
							}
						}

						System.out.println("Number of packets yet missing: "+files.get(indexOfThisFile).getNumOfYetMissingPackets() +" at indexes- "+files.get(indexOfThisFile).getWhichAreTheYetMissingPackets());
						if(indexOfThisFile!=-1){
							// Once the received count reaches the expected total, the file is
							// built and queued under its receiving endpoint. That queue is created
							// if no receiver has asked for it yet.
							if(files.get(indexOfThisFile).getTotal_no_of_received_packets() == files.get(indexOfThisFile).getTotalNumOfPackets()){
								synchronized(this){
									// The size must be read first, because getFileByUUID removes
									// the tracker from files.
									int Filesize = getFileSizeByUUID(uuid);
									byte [] Alldata = getFileByUUID(uuid);
									try {
										ReceivedFile rcvdfile = new ReceivedFile(uuid, Filesize, Alldata, replyEndpoint);
										endpointQueues.putIfAbsent(receivingEndpoint, new LinkedBlockingQueue<ReceivedFile>());

										endpointQueues.get(receivingEndpoint).put(rcvdfile);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									logger.log(Level.ALL, "File with uuid " + uuid + " has been put in queue for application to consume.");
								}
							}

						}
						Thread.sleep(0);
					}

				} catch (IOException | NullPointerException | InterruptedException e) {
					logger.log(Level.ERROR, "Error in Interface class while parsing a packet.", e);
				} finally {
					// Copies the keys, then gives each queue that exists now one end marker, so a
					// receiver waiting in take or poll wakes up and gets null.
					List<String> allEndpoints= new ArrayList<>(endpointQueues.keySet());

					for(int i=0; i<allEndpoints.size(); i++){
						try {
							endpointQueues.get(allEndpoints.get(i)).put(new TerminatePacketForReceivedFile());
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		readerThd.start();
	}



	/**
	 * Returns false before sending anything if any endpoint is not exactly 7 characters, and false
	 * if a channel write throws IOException. Otherwise it returns true after every packet is
	 * written, pausing sendingDelay ms after each one.
	 */
	public synchronized  boolean send(String uuid, byte[] byteArray, //a uuid whose length is not 12 is replaced by a new random one
			int fileSize,
			String fileExtension,
			String type,
			String remoteGUID,
			int sendingDelay, //in millis
			String sendingEndpoint,
			String receivingEndpoint,
			String replyEndpoint
			) {

		logger.log(Level.ALL, "Rsock client library send() starts for file uuid" + uuid);


		if(sendingEndpoint.length()!=7 || receivingEndpoint.length()!=7 || replyEndpoint.length()!=7)
			return false;


		// The reply queue is created before sending, so a receive on it can wait for the answer.
		endpointQueues.putIfAbsent(replyEndpoint, new LinkedBlockingQueue<ReceivedFile>());

		if(uuid.length()!=12){
			// Takes the first 12 characters of a random UUID string: eight hex digits, a hyphen
			// and three hex digits.
			uuid = UUID.randomUUID().toString().substring(0,12);
		}


		int packet_size = 64109;
		// Only its length, 59, is used here; it sets the data share of each packet and how many
		// header bytes are copied.
		String legger="AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
		int data_size = packet_size-legger.length();

		try {
			// For fileSize 100000, data_size stays 64050, giving packets of 64050 and 35950 bytes;
			// for 500, one 500-byte packet. For 0, the division is 0/0, which casts to 0 packets,
			// yet the loop still sends one header-only packet.
			if(fileSize<=data_size) data_size = fileSize; //see if you don't need to split to more packets!!
			ByteBuffer packet = ByteBuffer.allocate(packet_size);
			int total_num_of_packets = (int) Math.ceil((double)fileSize/(double)data_size);
			logger.log(Level.ALL, "total number of packets: " + total_num_of_packets);
			int total_sent=0;
			int currently_serving_packet_no =0;
			int start=0;
			int end=data_size;
			do{
				packet.clear();
				int lastPacketDataSizeCount=0;
				for(int i=start; i<end ; i++) {
					packet.put(byteArray[i]);
					total_sent++;
					lastPacketDataSizeCount++;
				}
				// The final packet's header carries the number of bytes actually copied, not the
				// full data_size.
				if(total_num_of_packets-currently_serving_packet_no == 1){
					data_size = lastPacketDataSizeCount;
				}
				legger = generateLegger(uuid, fileSize, data_size, currently_serving_packet_no, sendingEndpoint, receivingEndpoint, replyEndpoint, legger.length());
				logger.log(Level.ALL, "For packet# "+currently_serving_packet_no+" the legger is: "+legger);
				byte[] legger_array = legger.getBytes();
				for(int i=0; i< legger.length() ; i++) {
					packet.put(legger_array[i]);
				}
				// Flip sets the limit to data plus header, so the packet spans exactly those
				// bytes.
				packet.flip();
				byte[] packetBytes = getByteArrayFromByteBuffer(packet);
				// Copying the bytes for the hash moved the position to the limit; rewinding lets
				// the write see the whole packet.
				packet.rewind();
				System.out.println("sha send(): " + legger + "\t SHA:" + Sha.sha256(packetBytes));
				rsc.write(packet, remoteGUID);
				currently_serving_packet_no++;
				packet.rewind();
				logger.log(Level.ALL, "packet# "+currently_serving_packet_no+ " pushed.");
				start = total_sent; //+1 would skip 1 byte in every pkt on the receiving side
				// Capping end at fileSize makes the last slice stop at the array's final byte.
				end = total_sent+data_size;
				if(end>fileSize)
					end=fileSize;

				Sleep(sendingDelay);
			}	while(total_sent<fileSize);



			logger.log(Level.ALL, "all packets of uuid " + uuid + " sent from client");

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}



	/**
	 * Copies from the current position to the limit and leaves the position at the limit.
	 */
	private static byte[] getByteArrayFromByteBuffer(ByteBuffer byteBuffer) {
		byte[] bytesArray = new byte[byteBuffer.remaining()];
		byteBuffer.get(bytesArray,0,bytesArray.length);
		return bytesArray;
	}

	/**
	 * An interrupt is printed and swallowed, so the caller carries on.
	 */
	private void Sleep(int sleep){
		try {
			Thread.sleep(sleep);
		} catch (InterruptedException e) {
			System.out.println("sleep fails!");
		}
	}

	/**
	 * Uses the first tracker matching uuid; if none matches, the index stays -1 and Vector.get
	 * throws.
	 */
	private int getFileSizeByUUID(String uuid){
		int indexOfThisFile=-1;
		for(int i=0; i<files.size(); i++){
			if(files.get(i).getUUid().equals(uuid)){
				indexOfThisFile = i;
				break;
			}
		}
		return files.get(indexOfThisFile).getFileSize();
	}

	/**
	 * Joins the first getDataSize bytes of each received packet, in the order the tracker's
	 * packets list holds them, without writing past the file size. It then removes the tracker, so
	 * the same uuid would start a new file.
	 */
	private synchronized byte[] getFileByUUID(String uuid){
		int indexOfThisFile=-1;
		for(int i=0; i<files.size(); i++){
			if(files.get(i).getUUid().equals(uuid)){
				indexOfThisFile = i;
				break;
			}
		}
		byte[] allData = new byte[files.get(indexOfThisFile).getFileSize()];
		int copied=0;
		for(int i=0; i<files.get(indexOfThisFile).getTotal_no_of_received_packets(); i++){
			for(int j=0; j<files.get(indexOfThisFile).packets.get(i).getDataSize() && j<files.get(indexOfThisFile).packets.get(i).getData().length && copied<allData.length; j++){
				allData[copied] = files.get(indexOfThisFile).packets.get(i).getData()[j];
				copied++;
			}
		}
		files.remove(indexOfThisFile);
		return allData;
	}

	private int getFileQueueSize(){
		return files.size();
	}

	//a function that generate the legger for a specific packet
	private static String generateLegger(String uuid, int fileSize, int dataSize, int packetNo, String sendingEndpoint, String receivingEndpoint, String replyEndpoint, int leggerSize){
		//generate legger
		String FILESIZE = Integer.toString(fileSize);
		// Left-pads with zeros to 13 digits, so 100000 becomes 0000000100000; values of 13 or more
		// digits stay as they are.
		if((13-FILESIZE.length())>0 ){
			int diff = 13-FILESIZE.length();
			String temp="";
			for(int i=0; i<diff; i++){
				temp = temp+"0";
			}
			temp = temp+FILESIZE;
			FILESIZE = temp;
		}

		String DATASIZE = Integer.toString(dataSize);
		// Five digits cover any data size up to 64050; 500 becomes 00500.
		if((5-DATASIZE.length())>0 ){
			int diff = 5-DATASIZE.length();
			String temp="";
			for(int i=0; i<diff; i++){
				temp = temp+"0";
			}
			temp = temp+DATASIZE;
			DATASIZE = temp;
		}

		String PACKETNO = Integer.toString(packetNo);
		// Packet 3 becomes 00000003.
		if((8-PACKETNO.length())>0 ){
			int diff = 8-PACKETNO.length();
			String temp="";
			for(int i=0; i<diff; i++){
				temp = temp+"0";
			}
			temp = temp+PACKETNO;
			PACKETNO = temp;
		}

		System.out.println(":::  uuid: "+uuid+" fileSize: "+fileSize + " dataSize: "+dataSize + " packetNo: "+packetNo);
		// Fields of 7+7+7+12+13+5+8 characters make 59, the span the reader slices apart.
		String legger = new StringBuilder(sendingEndpoint ).append( receivingEndpoint ).append( replyEndpoint ).append( uuid ).append( FILESIZE ).append( DATASIZE ).append( PACKETNO).toString();
		return legger;
	}

	/**
	 * The reader's putIfAbsent creates the queue again if a file later arrives for this endpoint.
	 */
	public synchronized void deleteEndpoint(String endpoint){
		if(endpointQueues.containsKey(endpoint))
			endpointQueues.remove(endpoint);
	}

	/**
	 * Creates the queue if needed, then waits without limit when timeout <= 0, else up to timeout
	 * ms. It returns null on timeout or on the end marker; the marker is consumed, so a later call
	 * on that endpoint waits again.
	 */
	public ReceivedFile receive(int timeout, String recvEndpoint) throws NullPointerException, InterruptedException{

		endpointQueues.putIfAbsent(recvEndpoint, new LinkedBlockingQueue<ReceivedFile>());


		if(timeout<=0){
			try {
				ReceivedFile rcvdfile = endpointQueues.get(recvEndpoint).take();
				if(rcvdfile instanceof TerminatePacketForReceivedFile)
					return null;
				else return rcvdfile;
			} catch (InterruptedException e) {
				throw e;
			}
		}
		if(timeout>0){
			try {
				ReceivedFile rcvdfile = endpointQueues.get(recvEndpoint).poll(timeout, TimeUnit.MILLISECONDS);
				if(rcvdfile instanceof TerminatePacketForReceivedFile)
					return null;
				else if(rcvdfile!=null)	return rcvdfile;
				else return null;
			} catch (InterruptedException e) {
				throw e;
			}
		}

		return null;

	}

	/**
	 * After this, getInstance with the same appID builds a new instance and opens a new channel.
	 */
	public void close(){
		rsc.close();
		allIntrfcForThisDevice.remove(appId);
		System.out.println("rsock api end!");
		Sleep(1000);
	}

	//the example: sends each file named to remoteGUID, then prints what arrives until none has come for 20 s
	public static void main(String[] args) throws IOException, InterruptedException {
		if(args.length < 2){
			System.out.println("usage: Interface localGUID appID [remoteGUID file...]");
			return;
		}
		// TTL 60 is passed to the QoS requirement, and the topology fetch is switched on.
		Interface intrfc = getInstance(args[0], args[1], 60, true);
		try {
			// File arguments start at index 3. Each is sent with an empty uuid, which send
			// replaces with a random one, and with "example" as all three endpoints.
			for(int i=3; i<args.length; i++){
				byte[] file = Files.readAllBytes(Paths.get(args[i]));
				intrfc.send("", file, file.length, "", "file", args[2], 0, "example", "example", "example");
			}
			ReceivedFile rcvdfile;
			// Stops at the first 20-second wait with nothing received, or at the end marker.
			while((rcvdfile = intrfc.receive(20000, "example")) != null){
				System.out.println("received uuid: " + rcvdfile.getFileUUID() + " size: " + rcvdfile.getFileSIze()
						+ " SHA-256: " + Sha.sha256(rcvdfile.getFileArray()) + " reply endpoint: " + rcvdfile.getReplyEndpoint());
			}
			System.out.println("topology vertices: " + Topology.getInstance(args[1]).getVertices());
		} finally {
			intrfc.close();
		}
	}

}
