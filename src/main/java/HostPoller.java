import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

/*************
 * This class is used to poll and process TSR (Tape System Reporter) data from 
 * a single remote host.    One of these will be spawned for each remote host 
 * which was found in the config files or the hosts.properties file.
 */
final class HostPoller extends Thread
{
	private String host = null;

	// Host Poller Constructor
	public HostPoller(String hostname, long sleep)
	{
		// The constructor runs on the creating thread, so this sleep delays the caller and the
		// start of this poller.
		this.host = hostname;
		try {
			sleep(sleep);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Polling starts only after the delay; an interrupt cuts the delay short and the thread
		// starts anyway.
		this.start(); 
	}
	
	//************* Method run
	@Override
	public final void run()
	{
		InputStream urlStream = null;
		// Bytes from every attempt and every URL are appended here and the buffer is never
		// cleared, so later checks also see earlier content.
		StringBuffer tsrData = new StringBuffer(0);
		int data = 0;
		boolean parseTSR = false;
		boolean backupParseTSR = false;
		boolean webParseTSR = false;
	
		// parseTSR turns true once any page is read to the end, whatever its content, so the loop
		// stops after the first successful download.
		while (!parseTSR)  // keep polling the host until TSR data was read from one of its pages
		{
			// Retrieves the TSR and ALMS data from the host 
			try
			{
				String path1 = "http://"+host+"/FS/LIBLG_01_MR.bin";
				URL url1 = new URL(path1);
				URLConnection conn = url1.openConnection();
				urlStream = conn.getInputStream();

				while ((data = urlStream.read()) != -1)
				{
					tsrData.append((char)data);
				}
				// Set before the content checks, so a page without "3584" still ends polling.
				parseTSR = true;
				
				//Look for 3584 tape library in TSR data, if exists, check ALMS setting
				if (tsrData.indexOf("3584") > 0)
				{
					// A 3584 page on the primary path skips both fallback URLs.
					backupParseTSR = true;
					// Look for ALMS flag
					if ((tsrData.indexOf("ALMS:1:1") != -1) || ((tsrData.indexOf("ALMS:1") != -1) && (tsrData.indexOf("ALMS:1:0") == -1)))   
					{
						// Modes 0 and 1 come from the primary path. ALMS counts as on when
						// "ALMS:1:1" appears, or when "ALMS:1" appears without "ALMS:1:0".
						new TsrDataImporter(host, 0);
						//Look for L23 or L53 frame type, if exists, get backup LME data
						if ((tsrData.indexOf("ACC-CF:") > 0) || (tsrData.indexOf("FRAME:1:3584:L23") > 0) || (tsrData.indexOf("FRAME:1:3584:L53") > 0))
						{
							new TsrDataImporter(host, 1);
						}
					}
					// ALMS is disabled
					else
						System.out.println("***** ERROR: ALMS must be enabled on " + host + " to enable monitoring *****");
				}
			}
			catch (FileNotFoundException e) 
			{
				//Do Nothing
			}	
			catch (IOException e) 
			{
				//Do Nothing
			}
			catch (IllegalArgumentException e)
			{
				//Do Nothing
			}
			catch (Exception e) 
			{               
				e.printStackTrace();
				System.out.println("***** ERROR: " + e.getMessage() + " from " + host + " on " + new Date().toString() + " *****");
				//Wait a minute before continuing
				try {
					sleep(60000);
				}
				catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			finally
			{
				try 
				{
					if (urlStream != null) 
						urlStream.close();
				}
				catch (IOException e3) 
				{               
					e3.printStackTrace();
				}
			}
		
			// Runs when the primary path failed or lacked "3584". Its failure falls through to the
			// third URL in the same pass.
			if (!backupParseTSR)
			{
				// Retrieves the TSR and ALMS data from the host 
				try
				{
					String path2 = "http://"+host+"/web/FS/LIBLG_01_MR.bin";
					URL url2 = new URL(path2);
					URLConnection conn = url2.openConnection();
					urlStream = conn.getInputStream();

					while ((data = urlStream.read()) != -1)
					{
						tsrData.append((char)data);					
					}
					parseTSR = true;
					
					//Look for 3584 tape library in TSR data, if exists, check ALMS setting
					if (tsrData.indexOf("3584") > 0)
					{
						// A 3584 page on the /web/ path skips the third URL.
						webParseTSR = true;
						// Look for ALMS flag
						if ((tsrData.indexOf("ALMS:1:1") != -1) || ((tsrData.indexOf("ALMS:1") != -1) && (tsrData.indexOf("ALMS:1:0") == -1)))   
						{
							new TsrDataImporter(host, 2); 
							new TsrDataImporter(host, 3); 
						}
						// ALMS is disabled
						else
							System.out.println("***** ERROR: ALMS must be enabled on " + host + " to enable monitoring *****");
					}
				}
				catch (FileNotFoundException e) 
				{
					//Do Nothing
				}	
				catch (IOException e) 
				{
					//Do Nothing
				}
				catch (IllegalArgumentException e)
				{
					//Do Nothing
				}
				catch (Exception e) 
				{               
					e.printStackTrace();
					System.out.println("***** ERROR: " + e.getMessage() + " from " + host + " on " + new Date().toString() + " *****");
					//Wait a minute before continuing
					try {
						sleep(60000);
					}
					catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				finally
				{
					try 
					{
						if (urlStream != null) 
							urlStream.close();
					}
					catch (IOException e3) 
					{               
						e3.printStackTrace();
					}
				}
			} // END if (!backupParseTSR)
		
			// Failures in this block wait 60 s before the next pass; the first two blocks return
			// at once on IO errors and retry with no delay.
			if (!backupParseTSR && !webParseTSR)
			{
				// Retrieves TSR data from the host 
				try
				{
					String path3 = "http://"+host+"/download_system_info.htm"; //check if we're on a 3310 tape library
					URL url3 = new URL(path3);
					URLConnection conn = url3.openConnection();
					urlStream = conn.getInputStream();

					while ((data = urlStream.read()) != -1)
						tsrData.append((char)data);

					parseTSR = true;
					
					//Look for IBM TS3310 string (3310 tape library) in TSR data
					if (tsrData.indexOf("IBM TS3310") != -1)
					{
						new TsrDataImporter(host, 4); 
						new TsrDataImporter(host, 5); 
					}
				}
				catch (Exception e) 
				{               
					System.out.println("***** ERROR: " + e.getMessage() + " from " + host + " on " + new Date().toString() + " *****");
					//Try again after a minute
					try {
						sleep(60000);
					}
					catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				finally
				{
					try 
					{
						if (urlStream != null) 
							urlStream.close();
					}
					catch (IOException e3) 
					{               
						e3.printStackTrace();
					}
				}
			} // END if (!backupParseTSR && !webParseTSR)
		} // END while (!parseTSR)
	} //END Run
} //END HostPoller
