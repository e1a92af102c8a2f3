package com.adventnet.iam.security.antivirus;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.fileupload.util.Streams;

/*
 *
 * ClamAV Client side library, to invoke the ClamAV deamon on a network socket.
 *
 */
public class ClamAV implements VirusHandler{
	
	private static final Logger logger = Logger.getLogger(ClamAV.class.getName());
    private VirusHandlerFactory factory = null;
    private boolean persistConnection = true;
    private String host = null;
    private int port = 3310;
    
    private Socket socket = null;
    private PrintWriter sessionOut = null;
    private BufferedReader sessionIn = null;
    private final ReentrantLock lock = new ReentrantLock();
    private long lastAccessTime = 0;
    private int KEEPALIVETIME = 600000;
    private int READ_TIMEOUT = 60000;

    private static final String SESSION_STRING = "SESSION";
    private static final String STREAM_STRING = "STREAM";
    private static final String PORT_STRING = "PORT ";
    private static final String END_STRING = "END";
    private static final String FOUND_STRING = "FOUND";
    private static final String STREAM_OK_STRING = "stream: OK";
	
    /**
     * To create an instance of ClamAV with the given inputs
     * @param host the host name of the machine in which CLamAV (deamon service) is running
     * @param port the port number in which ClamAV service is running
     * @param persistConnection whether to keep the connection with ClamAV server or not
     * @param keepAliveTime the time for which the connection should be kept alive
     * @throws IOException
     */
	ClamAV(VirusHandlerFactory factory, String host, int port,boolean persistConnection, int keepAliveTime, int readTimeout) throws IOException {
		this.factory = factory;
		this.host = host;
		this.port = port;
		this.persistConnection = persistConnection;
		KEEPALIVETIME = keepAliveTime;
		READ_TIMEOUT = readTimeout;
		initConnection();
	}
	
    /**
     * To create an instance of ClamAV with the given inputs
     * @param host the host name of the machine in which CLamAV (deamon service) is running
     * @param port the port number in which ClamAV service is running
     * @param persistConnection whether to keep the connection with ClamAV server or not
     * @throws IOException
     */
	ClamAV(VirusHandlerFactory factory, String host, int port,boolean persistConnection) throws IOException {
		this.factory = factory;
		this.host = host;
		this.port = port;
		this.persistConnection = persistConnection;
		// This constructor keeps the field defaults: 600000 ms keep-alive and a 60000 ms read
		// timeout.
		logger.log(Level.FINE, "host :{0} port {1}", new Object[]{host, port});
		initConnection();
	}

	private void closeAll(){
		if(socket!=null){
			try {
				if(sessionOut!=null) {
					sessionOut.close();
				}
				if(sessionIn!=null) {
					sessionIn.close();
				}
				socket.close();
			} catch (IOException ee) {
				// ignore this as this is while closing
			}
		}
	}
	
    /**
     * Init the socket connection. The socket is configured with SO_TIMEOUT
     * and the session streams are created.
     * @throws IOException
     */
	private void initConnection() throws IOException {
		try{
	    	// Any previous socket is closed first, so a reconnect does not leave the old
	    	// connection open.
	    	closeAll();
			this.socket = new Socket(host, port);
			// With SO_TIMEOUT set, readLine throws SocketTimeoutException after READ_TIMEOUT ms
			// instead of blocking. Being an IOException, it falls into the retry in getDataPort.
			socket.setSoTimeout(READ_TIMEOUT);
			this.sessionIn = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ASCII"));
			this.sessionOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
			if(persistConnection){
				// SESSION is sent only in persistent mode, so that several STREAM commands can
				// share this connection.
				sessionOut.println(SESSION_STRING);
				sessionOut.flush();
			}
		}catch(IOException ex){
			logger.log(Level.SEVERE, "Error making connection to ClamAV host : {0}, port : {1}, {2}", new Object[]{host, port, ex});
			throw ex;
		}
	}

	@Override
	public VirusResult containsVirus(byte[] dataBytes) throws Exception {
		// Null or empty data is rejected before the lock is taken.
		if(dataBytes == null || dataBytes.length == 0){
			throw new IllegalArgumentException("Invalid Data");
		}
		// One session connection carries commands and replies in order, so scans are serialized.
		// Interleaved calls would read each other's replies.
		lock.lock();
		try{
			return testBytes(dataBytes, 1);
		}finally {
			lock.unlock();
		}
	}
	
     
    /**
     * Analyze the answer in order to extract the free port
     * @param answer server response
     * @return the port indicated by the server to send the data to
     * @throws ConnectException
     */
    private int getPortFromAnswer(String answer) throws ConnectException {
        // the scanning server does return a free local port in its response
        int portNo = -1;
        try{
        	// For an answer of "PORT 1234", the text after the five-character prefix parses to
        	// 1234. Non-numeric text leaves -1 and raises ConnectException. An answer shorter than
        	// the prefix throws StringIndexOutOfBoundsException instead, which getDataPort passes
        	// on.
        	portNo = Integer.parseInt(answer.substring(PORT_STRING.length()));
        }catch(NumberFormatException nfe){}
        
        if (portNo < 0)
            throw new ConnectException("Invalid port. unable to parse "+answer);
        
        return portNo;
    }

    /**
     * Send data to the antivirus program
     * @param dataBytes the byte array to be tested
     * @return result of the data scan
     * @throws IOException in case something went wrong with the socket connection
     */
    private VirusResult testBytes(byte[] dataBytes, int count) throws Exception {
    	BufferedOutputStream dataOut = null;
		String answer = null;
    	Socket dataSocket = null;
		try {
			int dataPort = getDataPort(count);
	        dataSocket = new Socket(host, dataPort);
	
	        dataOut = new BufferedOutputStream(dataSocket.getOutputStream(), 8192);
	        dataOut.write(dataBytes);
	        dataOut.flush();
	        dataOut.close();
	        
	        // The verdict comes back on the session connection, not on the data socket. Because of
	        // the lock, the next line read is this scan's reply.
	        answer = sessionIn.readLine();
	        return getResultFromAnswer(answer);
	    }catch (Exception e) {
	    	if(persistConnection) {
	    		// A failed exchange can leave an unread reply on the session. Reconnecting means
	    		// the next scan does not read a stale line.
	    		initConnection();
	    	}
	    	throw e;
	    }finally {
			lastAccessTime = System.currentTimeMillis();
			if(dataOut!=null){
				try{
					dataOut.close();
				}catch(Exception ex){
					//ignore
				}
			}
			if(dataSocket != null){
				try{
					dataSocket.close();
				}catch(Exception ex){
					//ignore
				}
			}
		}
    }

	/**
	 * Converts the scan answer of the server into a result
	 * @param answer server response
	 * @return result of the data scan
	 */
	private VirusResult getResultFromAnswer(String answer) {
		// A null line means the session reached end of stream without a verdict. It is reported as
		// result 2, not thrown.
		if(answer==null){
			//answer is null. It is very unlikely this will happen
			return new VirusResultImpl(2);
		}
        //answer is trimmed anyway, but another blank for good measure
        answer = answer.trim();

        if (answer.equals(STREAM_OK_STRING)){
            return new VirusResultImpl(1);
        }
        // check also for found virus
        if ((answer.indexOf(FOUND_STRING)!=-1)){
            String virusName = null;
            int endIndex = answer.indexOf(FOUND_STRING);
            try{
            	if(endIndex!=-1){
            		// For "stream: X FOUND", the name is the text between "stream:" and "FOUND",
            		// keeping its surrounding spaces. If "stream:" is absent, indexOf gives -1 and
            		// the name starts at index 6.
            		virusName = answer.substring(answer.indexOf("stream:")+7, endIndex);
            	}else{
            		virusName = answer.substring(answer.indexOf("stream:")+7);
            	}
	        } catch (IndexOutOfBoundsException aibe) {
	            // this should never happen
	        	return new VirusResultImpl(3, answer);
	        }
            return new VirusResultImpl(3, virusName);
        }
        
        // unknown. we should never get here
        return new VirusResultImpl(2);
	}

	@Override
	public VirusResult containsVirus(InputStream inputStream)
			throws Exception {
		// A null stream is rejected before the lock is taken.
		if(inputStream == null){
			throw new IllegalArgumentException("Invalid InputStream");
		}
		lock.lock();
		try{
			return testStream(inputStream, 1);
		}finally {
			lock.unlock();
		}
	}

    private void copyAndWrite(InputStream in,  OutputStream out) throws IOException {
    	// Passing true closes the output after copying. That closes the data socket and marks the
    	// end of the data.
    	Streams.copy(in, out, true);
    }

	/**
	 * Requests a data port from the server, reconnecting once if the session fails
	 * @param count the current try count
	 * @return the port to send the data to
	 * @throws Exception
	 */
	private int getDataPort(int count) throws Exception {
		logger.log(Level.FINE, "Connection Type :{0}",persistConnection);
		if((System.currentTimeMillis()-lastAccessTime) > KEEPALIVETIME || !persistConnection) {
			if(!persistConnection) {
				logger.log(Level.FINE,"Non persistant connection. Hence opening the sockcet");
			}else {
				logger.log(Level.FINE,"Client Socket ClamAV.KEEPALIVETIME exceeded hence reopening sockcet");
			}
		}	
		String answer = null;
		try {
	        sessionOut.println(STREAM_STRING);
	        sessionOut.flush();
	        answer = sessionIn.readLine();
		}catch(IOException ioe) {
			logger.log(Level.WARNING, "try count is "+count, ioe);
			// The session is retried only once. Count 1 reconnects and calls again with 2; a
			// second failure is thrown to the caller.
			if(count > 1) {
				throw ioe;
			}
			initConnection();
			count++;
			return getDataPort(count);
		}
		if(answer==null) {
			if(count > 1) {
				throw new IOException("No answer from the Antivirus host");
			}else {
				initConnection();
				count++;
				return getDataPort(count);
			}
		}
        logger.log(Level.FINE, "****resultStr "+answer);
        try{
        	return getPortFromAnswer(answer);
        }catch (Exception e) {
        	if(persistConnection) {
        		initConnection();
        	}
        	throw e;
        }finally {
        	// The access time is updated even when parsing the port fails.
        	lastAccessTime = System.currentTimeMillis();
        }
	}
	
    private VirusResult testStream(InputStream inputStream, int count) throws Exception {
    	BufferedOutputStream dataOut = null;
		String answer = null;
    	Socket dataSocket = null;
		try {
			int dataPort = getDataPort(count);
	        dataSocket = new Socket(host, dataPort);
	
	        dataOut = new BufferedOutputStream(dataSocket.getOutputStream(), 8192);
	        copyAndWrite(inputStream, dataOut);
	        dataOut.flush();
	        dataOut.close();
	        dataSocket.close();   
	        
	        // The data socket is already closed, so the daemon has seen the end of the data before
	        // this read waits for the verdict.
	        answer = sessionIn.readLine();
	        return getResultFromAnswer(answer);
	    }catch (Exception e) {
	    	if(persistConnection) {
	    		initConnection();
	    	}
	    	throw e;
	    }finally {
			lastAccessTime = System.currentTimeMillis();
			if(dataOut!=null){
				try{
					dataOut.close();
				}catch(Exception ex){
					//ignore
				}
			}
			if(dataSocket != null){
				try{
					dataSocket.close();
				}catch(Exception ex){
					//ignore
				}
			}
			if(inputStream != null){
				try{
					// The caller's stream is always closed here, whether the scan succeeded or
					// failed.
					inputStream.close();
				}catch(Exception ex){
					//ignore
				}
			}
		}
    }
	
	/**
	 * Whether the connection is persistant or non-persistant
	 * @return true in case of persistant connection, false otherwise
	 */
	boolean isPersistConnection() {
		return persistConnection;
	}
     
    @Override
    public void disConnect() {
        try {
            if(socket!=null && socket.isConnected()) {
                socket.close();
            }
        } catch (IOException ex) {
            logger.log(Level.WARNING, null, ex);
        } 
    }

    @Override
    public void release(boolean releasePermanantly) {
    	try{
    		// A permanent release, or any release in non-persistent mode, ends the session and
    		// closes it. Otherwise the open handler goes back to the factory. Errors are only
    		// logged.
    		if(releasePermanantly || !persistConnection){
    			if(persistConnection){
    				sessionOut.println(END_STRING);
    				sessionOut.flush();
    			}
        		closeAll();
        	}else{
        		factory.addHandler(this);
        	}
    	}catch(Exception e) {
    		logger.log(Level.WARNING, null, e);
    	}
    }
}
