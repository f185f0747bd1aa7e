/*
 * Runs one background thread that sends queued requests to the server one at a time and passes
 * each reply to the screen that asked for it. Callers add a request string and a mode through
 * enqueue, which wakes the thread. The thread takes the oldest pair, posts the part after '?' to
 * the URL before it, reads a reply whose first byte gives its length, and dispatches by mode. Any
 * failure drops the current request and makes the next loop pause three seconds.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*************************************************
 * 网络请求数据处理传输的线程类
 *************************************************/
final class HttpRequestQueue implements Runnable
{

    /**
     * Requests and their modes are parallel vectors: the same index in each belongs to one
     * request, so enqueue and run add and remove both together under the object lock.
     */
    private Vector pendingRequests;
    private Vector pendingModes;
    private String currentRequest = "";
    private int mode = 0;

    private GameMIDlet midlet = null;

	public HttpRequestQueue(GameMIDlet midlet)
	{
	    this.midlet = midlet;
        this.pendingRequests = new Vector(5, 1);
        this.pendingModes = new Vector(5, 1);
        Thread t = new Thread(this);
        t.start();
	}


	//加入网络请求并唤醒线程
	public final synchronized void enqueue(String _request, int _mode)
	{
		// Every request is queued with its own mode, which decides how it is sent and how its
		// reply is dispatched. A heartbeat accept (mode 3) that still waits is not queued twice.
		if ( _mode != 3 || !pendingRequests.contains(_request) )
		{
	        pendingRequests.addElement(_request);
			pendingModes.addElement(new Integer(_mode));
		}

		notify();
	}

	

	//向服务器发出网络请求
	public final void run()
	{

        InputStream is = null;
		DataOutputStream os = null;
		HttpConnection hc = null;
		int sleepTime = 0;

        while(true)
        {
            //出错后暂停一会儿
            try { if ( sleepTime != 0 ) { Thread.sleep( 3000 ); sleepTime = 0; } }
            catch (InterruptedException intEx) {}



			try
			{
				//wait for request
				
                synchronized (this)
                {
                    while (pendingRequests.isEmpty())
                    {
                        try {System.gc();wait();} 
                        catch (InterruptedException intEx) {sleepTime = 1;}
                    }
			        currentRequest = (String)pendingRequests.firstElement();
			        pendingRequests.removeElement(currentRequest);
			        this.mode = ((Integer)pendingModes.firstElement()).intValue();
			        pendingModes.removeElementAt(0);
                }
				is = null;
				
				
				int pos=currentRequest.indexOf('?');
				String u=currentRequest.substring(0, pos);
				String d=currentRequest.substring(pos+1);
				
				int rc;
				hc = (HttpConnection)Connector.open(u);
				hc.setRequestMethod(HttpConnection.POST);
				hc.setRequestProperty("Connection", "Close");
				hc.setRequestProperty("User-Agent", "nokia40");

				os = hc.openDataOutputStream();
				// Mode 4 sends each character as two bytes, high then low, after a single length
				// byte, so "ab" goes out as 4, 0, 97, 0, 98. Other modes use writeUTF, which
				// writes a two-byte length and then modified UTF-8.
				if ( this.mode == 4 )
				{
					char[] cd = d.toCharArray();
					byte[] bd = new byte[2 * cd.length];
					for (int i = 0; i < cd.length; i++ )
					{
						bd[2 * i] = (byte)( cd[i] / 256);
						bd[2 * i + 1] = (byte)( cd[i] % 256 );
					}
					os.writeByte(bd.length);
					os.write(bd);
				}
				else
				{
					os.writeUTF(d);
				}

				rc = hc.getResponseCode();
                if (rc != 200) 
					throw new IOException("HTTP response code: " + rc);
                is = hc.openInputStream();

                String data;
                byte[] bdata;
				int size;
				int total=0;
				// The reply's first byte gives its length, so a reply carries at most 255 bytes. A
				// length of 0 gives an empty string after one zero-byte read.
				int len = is.read();
				bdata = new byte[len];
				
				while( true )
				{
					size = is.read( bdata, total, len - total );
					if( size < 0 )
					{
            			// The server closed before sending all announced bytes.
            			throw new IOException("reply ended early");
					}
					else
					{
						total += size;
						if ( total >= len ) 
						{
                			data = new String ( bdata ); 
							break;
						}
					}
				}

				// Modes 1 and 2 hand the decoded text to the table screen, mode 3 hands the raw
				// bytes to the chess screen, and other modes such as 4 get no dispatch.
				if ( this.mode == 1 )
				{
					midlet.tableCanvas.joinTable( data );
				}
				else if ( this.mode == 2 )
				{
					midlet.tableCanvas.handleReply( data );
				}
				else if ( this.mode == 3 )
				{
					midlet.chessCanvas.handleMessage( bdata );
				}

				bdata = null;

			}
			catch (Exception e)
			{
				sleepTime = 1;
			}

			// The streams and the connection are closed after each request, whether it worked or
			// failed, so the next loop starts with none open.
			try
			{
			    if (is != null)
			    {
				    is.close();
				    is = null;
				}
				if (os != null)
				{
				    os.close();
				    os = null;
				}
				if (hc != null)
				{
			        hc.close();
					hc = null;
			    }
			}
			catch (Exception e)
			{
				sleepTime = 1;
			}

    	}
	}
}
