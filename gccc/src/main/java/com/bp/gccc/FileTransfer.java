/*
 * Sends or receives a list of files over a direct TCP socket and shows per-file and overall
 * progress in its own window. Each constructor sets the role (isServer means receiving) and
 * whether this side listens or connects (reverseRoles), builds the window and starts run on a new
 * thread. A listening side opens a free port and announces it to the peer by private message
 * through comm; a connecting side connects with a 10-second timeout. On the wire, lines written
 * with writeChars come first ("TOTAL n"), then for each file "size name" and its raw bytes, then
 * "END". Closing the window sets cancelTransfer, which the byte loops check.
 */
package com.bp.gccc;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

public class FileTransfer
  implements Runnable {

	/**
	 * Each element's toString is used as a file path.
	 */
	private List fileList;	
  private String user;
  CustomTextPane textArea;
  private ComInterface comm;
  private String ipAddress;
  private int port;
  private boolean isServer;
  private JProgressBar fileProgress;
  private JProgressBar totalProgress;
  private JFrame frame;  
  /**
   * Set from the AWT window-closing handler and read by the transfer thread; volatile, so the
   * transfer thread sees the change.
   */
  volatile boolean cancelTransfer = false;
  /**
   * True from connection until all files are done; the close handler uses it to decide whether to
   * print the cancellation notice.
   */
  boolean isTransferring = false;
  private boolean reverseRoles = false;
  private Frame parent;
  /**
   * Fixed window width, also used to center the window horizontally on the parent.
   */
  private int width = 400;

  /**
   * Sender that connects to the given address and port.
   */
  public FileTransfer(Frame parent,
  								    List files,
                      String user, 
                      String ipAddress, 
                      int port, 
                      CustomTextPane textArea) {
  	
  	this.parent = parent;
    this.fileList = files;
    this.user = user;
    this.textArea = textArea;
    this.ipAddress = ipAddress;
    this.port = port;
    isServer = false; //we send files to a server
    reverseRoles = false;
    initComponents();
    new Thread(this).start();
  }
  
  /**
   * Receiver that connects to the given address and port, which the peer announced after
   * listening.
   */
  public FileTransfer(Frame parent,
  								    String user,                  
  								    String ipAddress,
                		int port,
                		CustomTextPane textArea) {
  	this.parent = parent;
    this.user = user;
    this.textArea = textArea;
    this.ipAddress = ipAddress;
    this.port = port;
    isServer = true; //we receive files
    reverseRoles = true;
    initComponents();    
    new Thread(this).start();
  }

  /**
   * Sender that listens and asks the peer through comm to connect and take the files.
   */
  public FileTransfer(Frame parent,
  								    List files,
                      String user, 
                      CustomTextPane textArea, 
                      ComInterface comm) {
  	this.parent = parent;
    this.fileList = files;
    this.user = user;
    this.textArea = textArea;
    this.comm = comm;
    isServer = false; //we send files to a server
    reverseRoles = true;
    initComponents();    
    new Thread(this).start();
  }
  
  /**
   * Receiver that listens and announces its port to the peer through comm.
   */
  public FileTransfer(Frame parent,
  								    String user,                  
                		CustomTextPane textArea, 
                		ComInterface comm) {
  	this.parent = parent;
    this.user = user;
    this.textArea = textArea;
    this.comm = comm;
    isServer = true; //we receive files
    reverseRoles = false;
    initComponents();    
    new Thread(this).start();
  }
    
  private void initComponents() {
    frame = new JFrame("file transfer with " + user);
    fileProgress = new JProgressBar();
    fileProgress.setStringPainted(true);
    totalProgress = new JProgressBar();
    totalProgress.setStringPainted(true);
    totalProgress.setString("");
    fileProgress.setString("");
    frame.getContentPane().setLayout(new BorderLayout(5, 5));
    frame.getContentPane().add(fileProgress, BorderLayout.NORTH);
    frame.getContentPane().add(totalProgress, BorderLayout.SOUTH);
    frame.pack();
    // Centers the window on the parent: with a parent center x of 600, the window's left edge is
    // 600 - 200 = 400.
    frame.setBounds((int) parent.getBounds().getCenterX() - width / 2, 
        (int) parent.getBounds().getCenterY() - (frame.getSize().height / 2), width, frame.getSize().height);
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        cancelTransfer = true;
        if (isTransferring) {
          textArea.append("***file transfer cancelled\n");
        }
      }
    });
    
  }

  public void run() {
  	
    try {      
      frame.setVisible(true);
      if (isServer) {
        Socket socket = null;
        ServerSocket server = null;
        if (reverseRoles) {
          socket = new Socket();
          totalProgress.setString("waiting for other party to connect...");
          socket.connect(new InetSocketAddress(ipAddress, port), 10000);
        } else {
          System.out.println("initialising server");
          // Port 0 picks any free port, and the 10000 ms timeout makes accept throw if nobody
          // connects in time.
          server = new ServerSocket(0);
          server.setSoTimeout(10000);          
          comm.sendPrivateMessage(user, VariableStore.actionChar + "SERVER "
                                       + VariableStore.externalIP + " "
                                       + server.getLocalPort() + VariableStore.actionChar);
          totalProgress.setString("waiting for " + user + " to connect...");
          try {
            // On timeout the peer is sent REVERSE_ROLES, asking it to take the listening side, and
            // the window closes; the null socket skips the transfer.
            socket = server.accept();
          } catch (Exception ex){
            server.close();
            comm.sendPrivateMessage(user, VariableStore.actionChar + "REVERSE_ROLES" + VariableStore.actionChar);
            socket = null;
            frame.dispose();
          }
        }
        if (socket != null) {
          totalProgress.setString(user + " connected");          
          isTransferring = true;
          
          DataInputStream in = new DataInputStream(socket.getInputStream());
          String line = readLine(in);
          
          
          // The first line carries the file count for the overall bar; if it does not start with
          // "TOTAL ", the bar keeps its previous range.
          if (line.startsWith("TOTAL ")) {
            totalProgress.setMinimum(0);
            totalProgress.setMaximum(Integer.parseInt(line.substring(line.indexOf(" ") + 1)));
            totalProgress.setValue(0);
          }
          
          while (!(line = readLine(in)).equals("END")) {

            System.out.println("received: " + line);
            
            totalProgress.setString("getting file " 
            												+ (totalProgress.getValue() + 1) 
            												+ " of " + totalProgress.getMaximum());
            
          	// The header is split at its first space, so "2048 my notes.txt" gives 2048 bytes and
          	// the name "my notes.txt".
          	int size = Integer.parseInt(line.substring(0, line.indexOf(" ")));
          	
            fileProgress.setMinimum(0);
            fileProgress.setMaximum(size);
            fileProgress.setValue(0);
            	          	
          	// mkdir creates only the per-user folder, not missing parents.
          	new File(VariableStore.receivedFilesDirectory + File.separator + user).mkdir();            
          	
          	// only the bare file name is used, so the sender cannot write outside the target directory
          	File file = new File(VariableStore.receivedFilesDirectory + File.separator + user + File.separator  
          			+ new File(line.substring(line.indexOf(" ") + 1)).getName());
          	
            fileProgress.setString("getting file " + file.getName());
            textArea.append("***receiving file " + file.getName() + "\n");
            System.out.println("writing file: " + file.getAbsolutePath());
            
          	DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
          	// Exactly size bytes are copied one at a time; the bar reaches size - 1 at most.
          	for (int i = 0; i < size; i++){
              if (cancelTransfer) {
                // Closing the socket makes the next read throw, and the outer catch stays silent
                // because cancelTransfer is set.
                socket.close();
                if (server != null){
                  server.close();
                }
                out.close();
                file.delete();
              }
              int b = in.read();
              // A negative read means the stream ended early: the partial file is deleted and the
              // thrown EOFException is reported by the outer catch.
              if (b < 0) {
                out.close();
                file.delete();
                throw new EOFException("connection closed before " + file.getName() + " was complete");
              }
          		out.write(b);
              fileProgress.setValue(i);
          	}
          	out.flush();
          	out.close();
            totalProgress.setValue(totalProgress.getValue() + 1);
          }
          in.close();          
          socket.close();
          if (server != null){
            server.close();
          }
          isTransferring = false;
          totalProgress.setString("finished. files stored in " + VariableStore.receivedFilesDirectory
                                  + File.separator + user);
        }
      } else { // we are the client
        totalProgress.setString("trying to connect to " + user);        
        Socket socket = null;
        ServerSocket server = null;
        if (reverseRoles) {
          // ask the other party to connect to us
          server = new ServerSocket(0);
          server.setSoTimeout(10000);          
          comm.sendPrivateMessage(user, VariableStore.actionChar + "REQUEST_FILES "
                                       + VariableStore.externalIP + " "
                                       + server.getLocalPort() + VariableStore.actionChar);
          totalProgress.setString("waiting for " + user + " to connect...");
          // With the 10000 ms timeout, a peer that never connects throws here and is reported as a
          // failed send.
          socket = server.accept();
        } else { // connect directly to the other party
          socket = new Socket();
          try {
            socket.connect(new InetSocketAddress(ipAddress, port), 10000);
          } catch (Exception ex) {
            // A failed connect closes the window without any message and sends nothing.
            frame.dispose();
            socket = null;
          }
        }
        if (socket != null){
  	      DataOutputStream out = new DataOutputStream(socket.getOutputStream());	      
          isTransferring = true;
          totalProgress.setString("connected to " + user);          
          // writeChars writes each char as two bytes, matching readChar on the receiving side.
          out.writeChars("TOTAL " + fileList.size() + "\n");
          out.flush();
  	      totalProgress.setMinimum(0);
  	      totalProgress.setMaximum(fileList.size());
  	      totalProgress.setValue(0);      	
	        for (int i = 0; i < fileList.size(); i++){
	        	File file = new File(fileList.get(i).toString());
	        	totalProgress.setString("sending file " 
	        												+ (totalProgress.getValue() + 1) 
	        												+ " of " + totalProgress.getMaximum());
	        	// Entries that are not regular files send no header but are still counted in
	        	// TOTAL, so three entries with one directory announce 3 while only 2 files arrive.
	        	if (file.isFile()) {
              textArea.append("***sending file " + file.getName() + "\n");
              fileProgress.setMinimum(0);
              fileProgress.setMaximum((int) file.length());
              fileProgress.setValue(0);
            	fileProgress.setString("sending file " + file.getName());
  		        out.writeChars(file.length() + " " + file.getName() + "\n");
  		        DataInputStream in = new DataInputStream(new FileInputStream(file));
  		        for (int k = 0; k < file.length(); k++) {
                if (cancelTransfer) {
                  // Closing the socket makes the next write throw, ending the send silently
                  // through the outer catch.
                  socket.close();
                }
                out.write(in.read());
                fileProgress.setValue(k);
              }
              // The loop leaves the bar at length - 1, so it is set to full here.
              fileProgress.setValue(fileProgress.getMaximum());
  		        in.close();
	        	}
            totalProgress.setValue(totalProgress.getValue() + 1);	        	
          }
          totalProgress.setString("finished sending files.");
	        // END is the line that ends the receiver's loop.
	        out.writeChars("END\n");
	        out.flush();
	        out.close();
          socket.close();
	        if (server != null){
	          server.close();
	        }
          isTransferring = false;
        }
      }
    } catch (Exception ex) {
      // After a cancel nothing is reported; otherwise the error message is shown in both the chat
      // pane and the window.
      if (!cancelTransfer) {
        if (isServer) {
          textArea.append("***receiving files failed: " + ex.getMessage() + "\n");
          totalProgress.setString("receiving files failed: " + ex.getMessage());
        } else {
          textArea.append("***sending files failed: " + ex.getMessage() + "\n");
          totalProgress.setString("sending files failed: " + ex.getMessage());
        }
      } 
    }
  }
  
  /**
   * Reads two-byte chars up to '\n' and drops the newline; a stream that ends first makes readChar
   * throw EOFException.
   */
  private String readLine(DataInputStream in) throws Exception {
  	StringBuffer sb = new StringBuffer();
  	char c;
  	while ((c = in.readChar()) != '\n'){
  		sb.append(c);
  	}
  	return sb.toString();
  }
}
