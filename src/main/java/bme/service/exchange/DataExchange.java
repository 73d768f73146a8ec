/*
 * Exchanges data with other nodes through an HTTP server. readWrite starts a background thread
 * which, unless another exchange is already counted as running, first reads and then writes. For
 * each remote node allowed on the current network type, readNodes downloads, decrypts and applies
 * the sender's package when its consecutive number is above the locally applied one. writeNodes
 * builds, encrypts and uploads a new package when the local number is above the one stored
 * remotely. Each package is stored under "senderCode_receiverCode", beside an info file with the
 * ".b2b" suffix that holds its number as a 4-byte int; outcomes are recorded as events rather than
 * thrown.
 */
package bme.service.exchange;

import static bme.database.virtualobjects.EventTypes.EVENTTYPE_EXCHANGE;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlexchange.Envelope;
import bme.database.sqlexchange.Node;
import bme.database.sqlexchange.Nodes;
import bme.database.sqlobjects.Event;
import bme.utils.android.BZNotifications;
import bme.utils.io.BZByteArrayOutputStream;
import bme.utils.io.BZFiles;
import bme.utils.io.BZHTTP;
import bme.utils.io.BZNetwork;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DataExchange {
		
	/**
	 * Suffix for the info file that sits next to each package, e.g. package "A1_B2" has its number
	 * in "A1_B2.b2b".
	 */
	static String INFO_EXTENSION = ".b2b";	
	public static String WEB_ADDRESS = "http://sync-server.example/exchange";	
	/**
	 * In this class this address is used only to fetch the JSON date of a package's info file;
	 * numbers and packages go through WEB_ADDRESS.
	 */
	public static String WEB_ADDRESS_INFO = WEB_ADDRESS + "-info";
	       
	Context mContext;
	/**
	 * Static, so it is shared by every instance and counts the exchange threads currently inside
	 * run; a value above 1 means another exchange is in progress.
	 */
	private static final AtomicInteger readWriteCounter = new AtomicInteger(0);

	public DataExchange(Context context){
		mContext = context;
	}

	/**
	 * Uploads an in-memory package and logs a success event, returning true. Each listed exception
	 * becomes an event plus a stack trace and yields false. Invalid key and key spec both map to
	 * the invalid-key message, while padding, parameter and illegal-state errors map to the
	 * no-such-algorithm message.
	 */
	private boolean saveNodePackageOrCatchExceptions(
			DatabaseHelper dbHelper,
			BZByteArrayOutputStream data,
			Node sender, Node receiver,
			int packageConsecutiveNumber){

		boolean result = false;

		try {
 
			saveNodePackage2HTTP(data, sender, receiver, packageConsecutiveNumber);
			
			result = true;
			Event.write(mContext, R.string.events_exchange_write_success, receiver.getName(), EVENTTYPE_EXCHANGE);
		} catch (InvalidKeyException e) {
			Event.write(dbHelper, R.string.events_cipher_invalid_key, EVENTTYPE_EXCHANGE);
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			Event.write(dbHelper, R.string.events_cipher_no_such_algorithm, EVENTTYPE_EXCHANGE);
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			Event.write(dbHelper, R.string.events_cipher_invalid_key, EVENTTYPE_EXCHANGE);
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			Event.write(dbHelper, R.string.events_cipher_no_such_algorithm, EVENTTYPE_EXCHANGE);
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			Event.write(dbHelper, R.string.events_cipher_no_such_algorithm, EVENTTYPE_EXCHANGE);
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Event.write(dbHelper, R.string.events_cipher_no_such_algorithm, EVENTTYPE_EXCHANGE);
			e.printStackTrace();
		} catch (IOException e) {
			Event.write(dbHelper, R.string.events_http_io, EVENTTYPE_EXCHANGE);
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Same as the buffer overload, but for a package already serialised to a file; the exceptions
	 * map to the same event messages.
	 */
	private boolean saveNodePackageOrCatchExceptions(
			DatabaseHelper dbHelper,
			File xml_file,
			Node sender, Node receiver,
			int packageConsecutiveNumber){

		boolean result = false;

		try {
			// encrypt xml file and upload it
			saveNodePackage2HTTP(xml_file, sender, receiver, packageConsecutiveNumber);
			result = true;
			
			Event.write(mContext, R.string.events_exchange_write_success, receiver.getName(), EVENTTYPE_EXCHANGE);
		} catch (InvalidKeyException e) {
			Event.write(dbHelper, R.string.events_cipher_invalid_key, EVENTTYPE_EXCHANGE);
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			Event.write(dbHelper, R.string.events_cipher_no_such_algorithm, EVENTTYPE_EXCHANGE);
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			Event.write(dbHelper, R.string.events_cipher_invalid_key, EVENTTYPE_EXCHANGE);
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			Event.write(dbHelper, R.string.events_cipher_no_such_algorithm, EVENTTYPE_EXCHANGE);
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			Event.write(dbHelper, R.string.events_cipher_no_such_algorithm, EVENTTYPE_EXCHANGE);
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Event.write(dbHelper, R.string.events_cipher_no_such_algorithm, EVENTTYPE_EXCHANGE);
			e.printStackTrace();
		} catch (IOException e) {
			Event.write(dbHelper, R.string.events_http_io, EVENTTYPE_EXCHANGE);
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Sender code comes first, e.g. codes "A1" and "B2" give "A1_B2", so the A1→B2 and B2→A1
	 * packages are separate remote files.
	 */
	private String getPackageName(Node fromNode, Node toNode){
		return fromNode
			.getCode()
			.concat("_")
			.concat(toNode.getCode());
	}
	
	/**
	 * Encrypts the whole buffer with the receiver's password, uploads it, then uploads the info
	 * file. Because an exception from the first upload skips the second, the remote number only
	 * advances after the package itself was stored.
	 */
	protected void saveNodePackage2HTTP(BZByteArrayOutputStream buffer,
			Node fromNode, Node toNode, int packageConsecutiveNumber) 
					throws IOException, InvalidKeyException, 
					NoSuchAlgorithmException, InvalidKeySpecException, 
					NoSuchPaddingException, InvalidAlgorithmParameterException {
				
		String fileName = getPackageName(fromNode, toNode);

		// encrypt package buffer into temp buffer
		ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer.toByteArray());
		BZByteArrayOutputStream tempBuffer = new BZByteArrayOutputStream();					
		// The reader decrypts with the password in its own record of the sender (see
		// readNodesPackageFromHTTP), so both sides' node records must hold the same password.
		BZFiles.copyStream(inputStream, tempBuffer, toNode.getPassword(), Cipher.ENCRYPT_MODE);		
		
		// upload encrypted buffer to HTTP		
		BZHTTP.saveAsFile(WEB_ADDRESS, fileName, tempBuffer.toByteArray());
		
		// upload info about consecutive number to HTTP
		BZByteArrayOutputStream infoOutput = new BZByteArrayOutputStream();
		// writeInt stores the number as 4 big-endian bytes, e.g. 5 becomes 00 00 00 05, which
		// getNodesPackageNumberFromHTTP reads back with readInt.
		DataOutputStream infoDataOutput = new DataOutputStream(infoOutput);
		
		infoDataOutput.writeInt(packageConsecutiveNumber);			
		infoDataOutput.flush();
		// Closing the data stream flushes every byte into infoOutput before toByteArray is taken
		// for the upload.
		infoDataOutput.close();			
	    infoOutput.close();		    
	    BZHTTP.saveAsFile(WEB_ADDRESS, fileName.concat(INFO_EXTENSION), 
	    		infoOutput.toByteArray());		    
	}

	/**
	 * Writes only the info file for a package name; used by the file-based upload and by
	 * saveReadFailInfo2HTTP with -1.
	 */
	protected void savePackageInfo2HTTP(String packageName, int packageConsecutiveNumber)
			throws IOException{
		
		// upload info about consecutive number to HTTP			
        BZByteArrayOutputStream infoOutput = new BZByteArrayOutputStream();		
        DataOutputStream infoDataOutput = new DataOutputStream(infoOutput);
		
		infoDataOutput.writeInt(packageConsecutiveNumber);			
		infoDataOutput.flush();
		infoDataOutput.close();						

	    infoOutput.close();
	    
	    BZHTTP.saveAsFile(WEB_ADDRESS, packageName.concat(INFO_EXTENSION), infoOutput.toByteArray());
	}

	protected void saveNodePackage2HTTP(File xmlFile,
			Node fromNode, Node toNode, int packageConsecutiveNumber) 
					throws IOException, InvalidKeyException, 
					NoSuchAlgorithmException, InvalidKeySpecException, 
					NoSuchPaddingException, InvalidAlgorithmParameterException {
			
		String packageName = getPackageName(fromNode, toNode);

		// The encrypted copy lives in the app cache directory, and the finally block deletes it
		// whether encryption or upload succeeds or throws.
		File temp_file = File.createTempFile("xch", "xcr", mContext.getCacheDir());
		try {

			// encrypt package into temp file					
			BZFiles.copyFile(xmlFile, temp_file, toNode.getPassword(), Cipher.ENCRYPT_MODE);		

			// upload temp file to HTTP
			BZHTTP.saveAsFile(WEB_ADDRESS, packageName, temp_file);					

		} finally {
			temp_file.delete();
		}

		// upload info about consecutive number to HTTP
		savePackageInfo2HTTP(packageName, packageConsecutiveNumber);
	}
	
	/**
	 * Called on the reading side with the remote sender as fromNode, so it overwrites that
	 * sender's info number with -1. On the sender's next writeNodes, any non-negative new number
	 * then passes the "packageNumber > remote" check and the package is rebuilt and uploaded
	 * again.
	 */
	protected void saveReadFailInfo2HTTP(
			Node fromNode, Node toNode) throws IOException{		
		String packageName = getPackageName(fromNode, toNode);
		savePackageInfo2HTTP(packageName, -1);
	}

	/**
	 * Outgoing half of the exchange: the local node is the sender, and each qualifying remote node
	 * is a receiver that may get a fresh encrypted package.
	 */
	private void writeNodes(BZNetwork networkInfo){    	

		String applicationVersionName;

		try {			
			// If the package lookup fails, "Unknown" is used as the version name that is passed
			// into each Package.
			applicationVersionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			applicationVersionName = "Unknown";
		}

		DatabaseHelper dbHelper = new DatabaseHelper(mContext);
		
	    Node localNodeObject = new Node();
		// The row with Nodes_IsLocal = 1 is this device's node and the sender of every outgoing
		// package.
		localNodeObject.findByCondition(dbHelper, "Nodes_IsLocal = 1");
		
		Nodes nodes = new Nodes(); 
		// Remote nodes must have a non-empty code, not be local, and have at least one send or
		// receive flag set; readNodes uses the same filter.
		nodes.getObjects(dbHelper, "Nodes_Code <> '' AND Nodes_IsLocal IS NULL AND (Nodes_SendData  = 1 OR " +
				"Nodes_ReceiveNewData = 1 OR Nodes_ReceiveModifiedData = 1 " +
				"OR Nodes_ReceiveDeletedData = 1)");

		for (int i = 0; i < nodes.getCount(); i++) {

			Node receiver = (Node)nodes.getObject(i);

			// A node is served only if WiFi is up and it allows WiFi, or mobile data is up and it
			// allows other connections; otherwise an event records the refusal.
			if (	(networkInfo.isWiFiNetworkConnected() && receiver.getUseWiFiConnection())
			||	(networkInfo.isMobileNetworkConnected() && receiver.getUseOtherConnection())){

				// Comes back as 0 when the info file is missing, empty or unreadable, e.g. remote
				// 0 and new number 1 means the package is sent.
				int remotePackageConsecutiveNumber = getNodesPackageNumberFromHTTP(localNodeObject, receiver);
				int packageNumber = getNewPackageNumber(dbHelper, localNodeObject, receiver);
				
				// e.g. new number 7 against remote 7 skips the upload and logs "7 <= 7" together
				// with the remote package date.
				if (packageNumber > remotePackageConsecutiveNumber){
					Package packageObject = new Package(dbHelper, localNodeObject, receiver, applicationVersionName);
					packageObject.preparePackage();
					// stream
					if(Build.VERSION.SDK_INT < 11){
						// save (encrypt) message
						File xml_file = packageObject.toTempFileXML();
						// A temp file that was not created is reported as an out-of-space event,
						// and nothing is uploaded.
						if (xml_file.exists()){							
							saveNodePackageOrCatchExceptions(dbHelper, xml_file, localNodeObject, receiver, packageObject.getNumber());
							xml_file.delete();
						}
						else{
							Event.write(dbHelper, R.string.events_out_of_space, EVENTTYPE_EXCHANGE);
						}											
					}
					else
					try {
						// save (encrypt) message
						BZByteArrayOutputStream buffer = packageObject.toMemoryXML();
						// A null buffer uploads nothing and writes no event.
						if (buffer != null)
						saveNodePackageOrCatchExceptions(dbHelper, buffer, localNodeObject, receiver, packageObject.getNumber());						
					} catch (Exception e) {
						// save (encrypt) message
						File xml_file = packageObject.toTempFileXML();
						if (xml_file.exists()){							
							saveNodePackageOrCatchExceptions(dbHelper, xml_file, localNodeObject, receiver, packageObject.getNumber());
							xml_file.delete();
						}
						else{
							Event.write(dbHelper, R.string.events_out_of_space, EVENTTYPE_EXCHANGE);
						}							
					}

				}else{
					String messageDate = getNodesPackageDateStringFromHTTP(localNodeObject, receiver);		        		    	

    	            Event.write(mContext, R.string.events_exchange_previos_message_is_still_actual, 
    	            		receiver.getName() + ", " + mContext.getString(R.string.bz_envelope) + " " + packageNumber + " <= " + remotePackageConsecutiveNumber,
    	            		messageDate, EVENTTYPE_EXCHANGE);
				}	        				
			}
			else
				Event.write(mContext, R.string.events_exchange_network_connection_type_is_not_allowed_for_node, 
						receiver.getName(), EVENTTYPE_EXCHANGE);
		}		
	}

	/**
	 * Returns the number of the last applied envelope between the two nodes, or 0 when Envelope
	 * rejects that number. With 0, any remote package numbered above 0 is read again.
	 */
	private int getPackageAppliedNumber(DatabaseHelper dbHelper, Node node0, Node node1) {
		Envelope envelope = new Envelope(false);

		int envelopeNumber = envelope.getAppliedEnvelopeNumber(dbHelper, node0, node1);

		boolean isEnvelopeIsOk = envelope.checkIsAppliedEnvelopeNumberCorrect(dbHelper, node0, node1, envelopeNumber);

		return isEnvelopeIsOk ? envelopeNumber : 0;
	}	
	
	private int getNewPackageNumber(DatabaseHelper dbHelper, Node node0, Node node1) {
		Envelope envelope = new Envelope(false);

		return envelope.getNewNumber(dbHelper, node0, node1);
	}	
	
	/**
	 * Swallows IOException and returns 0, which writeNodes treats as no package on the server.
	 */
	private int getNodesPackageNumberFromHTTP(Node fromNode, Node toNode) {
    	
		int nodesPackageNumber = 0;		    		    	
		String messageSenderAndReceiverName = getPackageName(fromNode, toNode);
		
		try {
			nodesPackageNumber = getNodesPackageNumberFromHTTP(messageSenderAndReceiverName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return nodesPackageNumber;
	}	

	/**
	 * Returns an empty string on IOException; the value is only used as event text.
	 */
	private String getNodesPackageDateStringFromHTTP(Node fromNode, Node toNode) {
    	
		String nodesPackageDate = "";		    		    	
		String messageSenderAndReceiverName = getPackageName(fromNode, toNode);
		
		try {
			nodesPackageDate = getNodesPackageDateStringFromHTTP(messageSenderAndReceiverName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return nodesPackageDate;
	}	
	
	/**
	 * Fetches the info file as JSON from the info address and returns its "date" field (optString
	 * gives an empty string if the field is absent). It returns "-" on a non-200 status or invalid
	 * JSON, always closes the response, and lets an IOException from the request propagate.
	 */
	private String getNodesPackageDateStringFromHTTP(String messageSenderAndReceiverName) throws IOException{
		
		String fileName = messageSenderAndReceiverName.concat(INFO_EXTENSION);

        Response response = BZHTTP.get(WEB_ADDRESS_INFO, fileName);
		try {
		
			if (response.code() == HttpURLConnection.HTTP_OK){	    
	
				String body = response.body().string();
				try {
					JSONObject jObject = new JSONObject(body);
					return jObject.optString("date");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} finally {
			response.close();
		}
		return "-";
	}
	
	/**
	 * Loads the info file and reads its first 4 bytes as a big-endian int, e.g. 00 00 00 05 gives
	 * 5. The result stays 0 if the buffer is null, empty or shorter than 4 bytes, since the EOF
	 * from readInt is caught.
	 */
	private int getNodesPackageNumberFromHTTP(String messageSenderAndReceiverName) throws IOException{
		
    	int packageNumber = 0;
    	
		String fileName = messageSenderAndReceiverName.concat(INFO_EXTENSION);	    
		BZByteArrayOutputStream buffer = BZHTTP.load(WEB_ADDRESS, fileName);
		
		if (buffer != null &&
			buffer.size() > 0){
			// get info about package
			ByteArrayInputStream infoInputStream = new ByteArrayInputStream(buffer.toByteArray());
			DataInputStream infoDataInputStream = new DataInputStream(infoInputStream);
			try {
				packageNumber = infoDataInputStream.readInt();
			} catch (IOException e) {
				e.printStackTrace();
			}
			infoDataInputStream.close();			
			infoInputStream.close();
		}
	    return packageNumber;
	}
	
	/**
	 * Returns false only when the decrypted XML parses to null; an outdated remote package still
	 * counts as success. Cipher and IO exceptions propagate to readNodesPackageOrCatchExeptions.
	 */
	private boolean readNodesPackageFromHTTP(DatabaseHelper dbHelper, Node fromNode, Node toNode, String applicationVersionName) 
			throws IOException, InvalidKeyException, 
			NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException{ 
		
		boolean result = true;		
		
		String messageSenderAndReceiverName = getPackageName(fromNode, toNode);
		int remotePackageConsecutiveNumber = getNodesPackageNumberFromHTTP(messageSenderAndReceiverName);
		int packageAppliedNumber = getPackageAppliedNumber(dbHelper, fromNode, toNode);

		// e.g. remote 5 against applied 4 downloads and applies the package; remote 4 against
		// applied 4 only logs "4 <= 4" with the package date.
		if (remotePackageConsecutiveNumber > packageAppliedNumber){
	 			    		    	
			BZByteArrayOutputStream buffer = BZHTTP.load(WEB_ADDRESS, messageSenderAndReceiverName);
			// A missing package file becomes an IOException, which the caller turns into an event
			// and a -1 info write.
			if (buffer == null) throw new IOException("Package file could not be loaded");
			ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer.toByteArray());	    		    	

			// decrypt message
			BZByteArrayOutputStream tempBuffer = new BZByteArrayOutputStream();
			// Decrypted with the sender's password, matching the receiver-password encryption on
			// the writing side.
			BZFiles.copyStream(inputStream, tempBuffer, fromNode.getPassword(), Cipher.DECRYPT_MODE);
			
			// parse message and generate queries
			Package packageObject = Package.fromXML(new ByteArrayInputStream(tempBuffer.toByteArray()));

			if(	packageObject == null ){
				Event.write(mContext, R.string.events_exchange_fail_to_read_incoming_message,
						fromNode.getName(), EVENTTYPE_EXCHANGE);
				
				result = false;
			}else{

				packageObject.applyChanges(dbHelper);
				
				Event.write(mContext, R.string.events_exchange_read_success, 
						fromNode.getName(), EVENTTYPE_EXCHANGE);
			}
		}else{
			String messageDate = getNodesPackageDateStringFromHTTP(messageSenderAndReceiverName);		        		    	

            Event.write(mContext, R.string.events_exchange_message_is_old, 
            		fromNode.getName() + ", " + mContext.getString(R.string.bz_envelope) + " " 
            				+ remotePackageConsecutiveNumber + " <= " + packageAppliedNumber,
            				messageDate, EVENTTYPE_EXCHANGE);
		}

        return result;
	}

	/**
	 * Syncs both node IDs first, then reads. Any listed exception, or a package that fails to
	 * parse, leaves the flag false, so -1 is written to the sender's info file to make the sender
	 * resend; a failure of that write is only logged.
	 */
	private void readNodesPackageOrCatchExeptions(DatabaseHelper dbHelper, Node fromNode, Node toNode, String applicationVersionName){
		boolean isNodesPackageReadingSuccessful = false;		
		try {
			
			fromNode.synchronizeID(dbHelper);
			toNode.synchronizeID(dbHelper);

			isNodesPackageReadingSuccessful = readNodesPackageFromHTTP(dbHelper, fromNode, toNode, applicationVersionName);
			
		} catch (InvalidKeyException e1) {
			Event.write(dbHelper, R.string.events_cipher_invalid_key, EVENTTYPE_EXCHANGE);
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			Event.write(dbHelper, R.string.events_cipher_no_such_algorithm, EVENTTYPE_EXCHANGE);
			e1.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			Event.write(dbHelper, R.string.events_cipher_no_such_algorithm, EVENTTYPE_EXCHANGE);
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			Event.write(dbHelper, R.string.events_cipher_invalid_key, EVENTTYPE_EXCHANGE);
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			Event.write(dbHelper, R.string.events_cipher_invalid_key, EVENTTYPE_EXCHANGE);
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			Event.write(dbHelper, R.string.events_cipher_no_such_algorithm, EVENTTYPE_EXCHANGE);
			e.printStackTrace();
		} catch (IOException e) {
			Event.write(dbHelper, R.string.events_http_io, EVENTTYPE_EXCHANGE);
			e.printStackTrace();
		}
		if (!isNodesPackageReadingSuccessful){
			try {
				saveReadFailInfo2HTTP(fromNode, toNode);
			} catch (IOException e) {
				Event.write(dbHelper, R.string.events_http_io, EVENTTYPE_EXCHANGE);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns at once; each call starts a new thread, and the counter keeps concurrent runs from
	 * exchanging twice.
	 */
	public void readWrite(final boolean showNotifications, final BZNetwork knownNetworkInfo){				
	
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean shouldHideNotification = false;
				
				try {
					// only one thread should read/write
					final int alreadyRunningExchanges = readWriteCounter.incrementAndGet();
				
					// process
					try {			
						// e.g. the first thread sees 1 and runs; a concurrent call sees 2, logs
						// "started twice" and skips, and its decrement in the finally block brings
						// the count back to 1.
						if (alreadyRunningExchanges > 1){
							Event.write(mContext, R.string.events_exchange_started_twice, EVENTTYPE_EXCHANGE);
						}else{
							Event.write(mContext, R.string.events_exchange_started, EVENTTYPE_EXCHANGE);
							
							if (showNotifications){
								BZNotifications.show(mContext, BZNotifications.NOTIFY_EXHANGING, 
										mContext.getText(R.string.notifications_content_exchange),
										android.R.drawable.ic_popup_sync, 
										BZNotifications.NOTIFY_EXHANGING);
								shouldHideNotification = true;
							}
							
							// check network connection 		
				    		BZNetwork networkInfo = knownNetworkInfo != null ? knownNetworkInfo : BZNetwork.getNetworkInfo(mContext);
				    		
				    		// The caller's network info is preferred when given; otherwise it is
				    		// queried, and a null result only logs a no-connection event.
				    		if (networkInfo != null){
				    			if (networkInfo.isConnected()){
					    			
					    			Event.write(mContext, R.string.events_exchange_start_reading_messages, EVENTTYPE_EXCHANGE);			    			
					    			// Incoming packages are applied before writeNodes builds
					    			// outgoing ones, so packages prepared in this run are built
					    			// after incoming changes.
					    			readNodes(networkInfo);

					    			Event.write(mContext, R.string.events_exchange_start_writing_messages, EVENTTYPE_EXCHANGE);
					    			writeNodes(networkInfo);		    			
					    		}				
					    		else{
					    			Event.write(mContext, R.string.events_network_no_connection, EVENTTYPE_EXCHANGE);
					    		}			
				    		}
				    		else{
				    			Event.write(mContext, R.string.events_network_no_connection, "suddenly networkInfo is null", EVENTTYPE_EXCHANGE);
				    		}
				    		
				    		Event.write(mContext, R.string.events_exchange_finished, EVENTTYPE_EXCHANGE);
						}
					}
					catch (Exception e){
						// Any other exception is logged by its message, so the thread still
						// reaches the finally block.
						Event.write(mContext, e.getMessage(), EVENTTYPE_EXCHANGE);
						e.printStackTrace();
					}
				}
				finally{
					// Hidden only if this thread showed it, so a thread that skipped as a
					// duplicate leaves the running exchange's notification alone.
					if (shouldHideNotification){
						BZNotifications.hide(mContext, BZNotifications.NOTIFY_EXHANGING); 
					}
					
					// Every thread decrements, including skipped duplicates, so the count returns
					// to the number of exchanges still running.
					readWriteCounter.decrementAndGet();
				}

			}
		}).start();
	}	

	/**
	 * Incoming half of the exchange: each qualifying remote node is a sender, and the local node
	 * is the receiver whose package from it is read.
	 */
	private void readNodes(BZNetwork networkInfo) {
		
		String applicationVersionName;
		
		try {			
			applicationVersionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			applicationVersionName = "Unknown";
		}

		DatabaseHelper dbHelper = new DatabaseHelper(mContext);
		
	    Node localNode = new Node();
	    localNode.findByCondition(dbHelper, "Nodes_IsLocal = 1");

		Nodes nodes = new Nodes();
		nodes.getObjects(dbHelper, "Nodes_Code <> '' AND Nodes_IsLocal IS NULL AND (Nodes_SendData  = 1 OR " +
				"Nodes_ReceiveNewData = 1 OR Nodes_ReceiveModifiedData = 1 " +
				"OR Nodes_ReceiveDeletedData = 1)");
		
		for (int i = 0; i < nodes.getCount(); i++) {

			Node sender = (Node)nodes.getObject(i);

			if (	(networkInfo.isWiFiNetworkConnected() && sender.getUseWiFiConnection())
			||	(networkInfo.isMobileNetworkConnected() && sender.getUseOtherConnection())){				

				// Per-sender errors are absorbed inside, so one failing node does not stop the
				// loop over the rest.
				readNodesPackageOrCatchExeptions(dbHelper, sender, localNode, applicationVersionName);
			}
			else{
				Event.write(mContext, R.string.events_exchange_network_connection_type_is_not_allowed_for_node, 
						sender.getName(),EVENTTYPE_EXCHANGE);
			}
		}		
	}
}
